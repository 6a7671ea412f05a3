/*
 * Wraps two audio back-ends, a local-file MediaPlayer and a streaming player, behind one state
 * machine with the codes stopped, loading, ready and playing, and reports changes to a host module
 * by calling, delayed, subs named after the event name plus a suffix. A load call stops the
 * previous player, copies the track data, arms a 10-second load timeout and moves to loading. The
 * ready callback, or a file load that succeeds, moves to ready, and play starts the chosen
 * back-end with a 5-second silence check and a 250 ms time-update timer. Time updates raise
 * TimeUpdate, raise PreEnded once near the end, and end the track with a volume fade shortly
 * before its duration. The _localfile flag set at load time decides which back-end most methods
 * act on.
 */
package com.syverel.rbox;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.audio.MediaPlayerStreamWrapper;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.MediaPlayerWrapper;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.randomaccessfile.B4XSerializator;
import anywheresoftware.b4j.object.JavaObject;

import b4a.example.dateutils;

import java.lang.reflect.Method;
import java.util.HashMap;

public class audioplayer extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Static, so the sub table loaded by reflection for the first instance is shared by every
     * later instance.
     */
    private static HashMap<String, Method> htSubs;
    /**
     * The BA context is created only once per instance. Every call, including repeated ones, then
     * reruns the globals sub, which resets all fields to their defaults.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new BA(_ba, this, htSubs, "com.syverel.rbox.audioplayer");
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            
        }
        if (BA.isShellModeRuntimeCheck(ba))
			this.getClass().getMethod("_class_globals", audioplayer.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public int _state_stopped = 0;
public int _state_loading = 0;
public int _state_ready = 0;
public int _state_playing = 0;
public anywheresoftware.b4a.objects.MediaPlayerWrapper _mediaplayer = null;
public anywheresoftware.b4a.audio.MediaPlayerStreamWrapper _streamplayer = null;
/**
 * Reflection wrapper around _streamplayer, read only by _getposition. It is rebuilt each time
 * _stop reinitializes the stream player.
 */
public anywheresoftware.b4j.object.JavaObject _streamplayerjo = null;
public String _eventname_ = "";
public Object _targetmodule_ = null;
public anywheresoftware.b4a.objects.Timer _timeupdatetimer = null;
public anywheresoftware.b4a.objects.Timer _checktimer = null;
public anywheresoftware.b4a.objects.Timer _loadtimer = null;
/**
 * True after _loadfile and false after _loadstream; it selects the back-end for duration,
 * position, play, pause, stop and fade-out.
 */
public boolean _localfile = false;
public int _state = 0;
public String _lasterror = "";
/**
 * Deep copy of the track passed to the last load. Its object identity is what a running fade-out
 * compares against.
 */
public com.syverel.rbox.rboxapp._trackdata _data_ = null;
public int _playernumber = 0;
/**
 * Position seen at the previous silence check; play, stop, end and fade-and-stop reset it to 0.
 */
public long _lastposition = 0L;
/**
 * Cleared on each load so PreEnded is raised at most once per loaded track.
 */
public boolean _preendfired = false;
public b4a.example.dateutils _dateutils = null;
public com.syverel.rbox.main _main = null;
public com.syverel.rbox.starter _starter = null;
public com.syverel.rbox.options _options = null;
public com.syverel.rbox.helper _helper = null;
public com.syverel.rbox.httputils2service _httputils2service = null;
/**
 * Stream failure callback: the message is kept for _getlasterror, then _onerror stops the player
 * and raises Error.
 */
public String  _b4astreamplayer_streamerror(String _message,int _errorcode) throws Exception{
_lasterror = _message;
_onerror();
return "";
}
public String  _b4astreamplayer_streamready() throws Exception{
_onready();
return "";
}
/**
 * Runs every 5000 ms while playing. The check is skipped while both duration and position read 0,
 * so a stream that has not started reporting is not flagged. Example: position 12000 then 12000 on
 * the next tick raises an error, while 12000 then 17000 just stores 17000.
 */
public String  _checktimer_tick() throws Exception{
long _p = 0L;
_p = _getposition();
if (_getduration()>0 || _p!=0) { 
// A position that has not moved since the last check is treated as silence
if (_p==_lastposition) { 
_lasterror = "Silence detected 1";
_onerror();
 }else {
_lastposition = _p;
 };
 };
return "";
}
public String  _class_globals() throws Exception{
// The state codes run from 0 to 3. _state starts stopped.
_state_stopped = (int) (0);
_state_loading = (int) (1);
_state_ready = (int) (2);
_state_playing = (int) (3);
_mediaplayer = new anywheresoftware.b4a.objects.MediaPlayerWrapper();
_streamplayer = new anywheresoftware.b4a.audio.MediaPlayerStreamWrapper();
_streamplayerjo = new anywheresoftware.b4j.object.JavaObject();
_eventname_ = "";
_targetmodule_ = new Object();
_timeupdatetimer = new anywheresoftware.b4a.objects.Timer();
_checktimer = new anywheresoftware.b4a.objects.Timer();
_loadtimer = new anywheresoftware.b4a.objects.Timer();
_localfile = anywheresoftware.b4a.keywords.Common.False;
_state = _state_stopped;
_lasterror = "";
_data_ = new com.syverel.rbox.rboxapp._trackdata();
_playernumber = 0;
_lastposition = 0L;
_preendfired = false;
return "";
}
/**
 * Round-trips the object through B4XSerializator bytes, so later changes to the caller's record do
 * not reach the player, and each load yields a new object identity.
 */
public Object  _deepcopy(Object _o) throws Exception{
anywheresoftware.b4a.randomaccessfile.B4XSerializator _s = null;
_s = new anywheresoftware.b4a.randomaccessfile.B4XSerializator();
return _s.ConvertBytesToObject(_s.ConvertObjectToBytes(_o));
}
/**
 * Returns 0 unless the state is ready or playing, so callers treat 0 as "no usable duration".
 */
public long  _getduration() throws Exception{
if (_state!=_state_ready && _state!=_state_playing) { 
return (long) (0);
 }else {
if (_islocalfile()) { 
return _mediaplayer.getDuration();
 }else {
return _streamplayer.getDuration();
 }
 }
}
/**
 * Marks the track ended without stopping the back-end; the fade-out started right after it does
 * that. The load timer is left as it is.
 */
public String  _onended() throws Exception{
_state = _state_stopped;
_lastposition = (long) (0);
_checktimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_timeupdatetimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_raiseevent("Ended");
return "";
}
/**
 * The player is stopped before Error is raised, so the handler already sees the stopped state.
 */
public String  _onerror() throws Exception{
_stop();
_raiseevent("Error");
return "";
}
public String  _getlasterror() throws Exception{
return _lasterror;
}
/**
 * The fade runs as a resumable sub: this call returns at its first Sleep, and later steps run from
 * the message loop.
 */
public void  _fadeout() throws Exception{
ResumableSub_FadeOut rsub = new ResumableSub_FadeOut(this);
rsub.resume(ba, null);
}
/**
 * Each case number is a resume point; the fields keep the loop counter and the volumes across
 * Sleep calls.
 */
public static class ResumableSub_FadeOut extends BA.ResumableSub {
public ResumableSub_FadeOut(com.syverel.rbox.audioplayer parent) {
this.parent = parent;
}
com.syverel.rbox.audioplayer parent;
int limit15;
int limit4;
int step15;
int step4;
float _currentvolume = 0f;
float _stepvolume = 0f;
int _i = 0;
com.syverel.rbox.rboxapp._trackdata _track = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
// Example: Volume 80 gives a current volume of 0.8 and a step of 0.04. Volume 0 gives 0 and 0, so
// the first iteration goes straight to the silence-and-stop branch.
_currentvolume = (float) (parent._data_.Volume/(double)100);
_stepvolume = (float) (_currentvolume/(double)20);
// The fade belongs to this track: once the player holds another one, it stops stepping.
_track = parent._data_;
if (true) break;

case 1:
this.state = 26;
// The back-end is chosen once at the start from _localfile and is not checked again during the
// fade.
if (parent._islocalfile()) { 
this.state = 3;
}else {
this.state = 15;
}if (true) break;

case 3:
this.state = 4;
if (true) break;

case 4:
// Volume is lowered in up to 20 steps
this.state = 13;
this.step4 = 1;
this.limit4 = (int) (20);
_i = (int) (1) ;
this.state = 27;
if (true) break;

case 6:
this.state = 7;
if (true) break;

case 7:
this.state = 12;
// Each iteration either lowers the volume by one step while it is still above one step, or sets it
// to 0 and stops the player.
if (_currentvolume>_stepvolume) { 
this.state = 9;
}else {
this.state = 11;
}if (true) break;

case 9:
this.state = 12;
_currentvolume = (float) (_currentvolume-_stepvolume);
parent._mediaplayer.SetVolume(_currentvolume,_currentvolume);
// Waits 100 ms and then resumes at the matching case after this return, so a full fade takes about
// two seconds.
parent.__c.Sleep(parent.getActivityBA(),this,(int) (100));
this.state = 29;
return;
case 29:
this.state = 12;
// This is a reference comparison: since every load deep-copies its track, even reloading the same
// track ends this fade.
if (parent._data_!=_track) { 
if (true) return ;};
if (true) break;

case 11:
this.state = 12;
parent._mediaplayer.SetVolume((float) (0),(float) (0));
parent._mediaplayer.Stop();
if (true) break;

case 12:
this.state = 28;
if (true) break;

case 13:
this.state = 26;
if (true) break;

case 15:
this.state = 16;
if (true) break;

case 16:
this.state = 25;
this.step15 = 1;
this.limit15 = (int) (20);
_i = (int) (1) ;
this.state = 30;
if (true) break;

case 18:
this.state = 19;
if (true) break;

case 19:
this.state = 24;
if (_currentvolume>_stepvolume) { 
this.state = 21;
}else {
this.state = 23;
}if (true) break;

case 21:
this.state = 24;
_currentvolume = (float) (_currentvolume-_stepvolume);
parent._streamplayer.SetVolume(_currentvolume,_currentvolume);
parent.__c.Sleep(parent.getActivityBA(),this,(int) (100));
this.state = 32;
return;
case 32:
this.state = 24;
if (parent._data_!=_track) { 
if (true) return ;};
if (true) break;

case 23:
this.state = 24;
parent._streamplayer.SetVolume((float) (0),(float) (0));
parent._streamplayer.Stop();
if (true) break;

case 24:
this.state = 31;
if (true) break;

case 25:
this.state = 26;
if (true) break;

case 26:
this.state = -1;
if (true) break;

case 27:
this.state = 13;
// The counter runs from 1 to 20; when it passes 20, the state leads to the exit.
if (this.step4 > 0 && _i <= this.limit4 || this.step4 < 0 && _i >= this.limit4) this.state = 6;
if (true) break;

case 28:
this.state = 27;
_i = ((int)(0 + _i + step4)) ;
if (true) break;

case 30:
this.state = 25;
if (this.step15 > 0 && _i <= this.limit15 || this.step15 < 0 && _i >= this.limit15) this.state = 18;
if (true) break;

case 31:
this.state = 30;
_i = ((int)(0 + _i + step15)) ;
if (true) break;
            }
        }
    }
}
public rboxapp._trackdata  _getdata() throws Exception{
return _data_;
}
/**
 * Must be called before any other method. The timer intervals are a 10 s load timeout, a 5 s
 * silence check and 250 ms time updates. The "B4aPlayer" and "B4aStreamPlayer" event names route
 * back-end callbacks to the subs named after them.
 */
public String  _initialize(anywheresoftware.b4a.BA _ba,String _evtname,Object _module) throws Exception{
innerInitialize(_ba);
_eventname_ = _evtname;
_targetmodule_ = _module;
_loadtimer.Initialize(ba,"LoadTimer",(long) (10000));
_checktimer.Initialize(ba,"CheckTimer",(long) (5000));
_timeupdatetimer.Initialize(ba,"TimeUpdateTimer",(long) (250));
_lasterror = "";
_mediaplayer.Initialize2(ba,"B4aPlayer");
_streamplayer.Initialize(ba,"B4aStreamPlayer");
// Wraps the stream player so its position can be read via reflection
_streamplayerjo = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _streamplayer);
return "";
}
public boolean  _islocalfile() throws Exception{
return _localfile;
}
public boolean  _haserror() throws Exception{
// Load calls clear the message, so this reflects only the current track.
return !_lasterror.equals("");
}
public boolean  _isloading() throws Exception{
return _state==_state_loading;
}
public boolean  _isplaying() throws Exception{
return _state==_state_playing;
}
public boolean  _isready() throws Exception{
return _state==_state_ready;
}
public boolean  _isstopped() throws Exception{
return _state==_state_stopped;
}
/**
 * The file is loaded synchronously, so _onready runs as soon as Load returns and disables the load
 * timer armed just before. A load exception stores its message, stops the player and raises Error
 * directly.
 */
public String  _loadfile(com.syverel.rbox.rboxapp._trackdata _d) throws Exception{
_loadtimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_timeupdatetimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
// _stop acts on the player of the track loaded before, so the source flag is set after it.
_stop();
_localfile = anywheresoftware.b4a.keywords.Common.True;
_lasterror = "";
_loadtimer.setInterval((long) (10000));
_loadtimer.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_setloading();
_data_ = (com.syverel.rbox.rboxapp._trackdata)(_deepcopy(_d));
_preendfired = anywheresoftware.b4a.keywords.Common.False;
try { 
_mediaplayer.Load(_data_.TempDir,_data_.TempFileName);
_onready();
 } 
       catch (Exception e39) {
			ba.setLastException(e39);
_lasterror = anywheresoftware.b4a.keywords.Common.LastException(getActivityBA()).getMessage();
// As in _onerror, the player is stopped first, so the Error handler sees the stopped state.
_stop();
if (anywheresoftware.b4a.keywords.Common.SubExists(ba,_targetmodule_,_eventname_+"_Error")) { 
anywheresoftware.b4a.keywords.Common.CallSubDelayed(ba,_targetmodule_,_eventname_+"_Error");
 };
 };
return "";
}
public String  _setloading() throws Exception{
_state = _state_loading;
_raiseevent("Loading");
return "";
}
/**
 * Fires if ready was not reached within 10 s. It disables itself first, so the timeout is reported
 * once.
 */
public String  _loadtimer_tick() throws Exception{
_loadtimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_lasterror = "Track loading timeout expired";
_onerror();
return "";
}
/**
 * The stream loads asynchronously: ready arrives through the streamready callback, and failure
 * arrives through streamerror or the load timer.
 */
public String  _loadstream(com.syverel.rbox.rboxapp._trackdata _d) throws Exception{
_loadtimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_timeupdatetimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_stop();
_localfile = anywheresoftware.b4a.keywords.Common.False;
_lasterror = "";
_loadtimer.setInterval((long) (10000));
_loadtimer.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_setloading();
_data_ = (com.syverel.rbox.rboxapp._trackdata)(_deepcopy(_d));
_preendfired = anywheresoftware.b4a.keywords.Common.False;
try { 
_streamplayer.Load(ba,_data_.Url);
 } 
       catch (Exception e34) {
			ba.setLastException(e34);
_lasterror = anywheresoftware.b4a.keywords.Common.LastException(getActivityBA()).getMessage();
// As in _onerror, the player is stopped first, so the Error handler sees the stopped state.
_stop();
if (anywheresoftware.b4a.keywords.Common.SubExists(ba,_targetmodule_,_eventname_+"_Error")) { 
anywheresoftware.b4a.keywords.Common.CallSubDelayed(ba,_targetmodule_,_eventname_+"_Error");
 };
 };
return "";
}
public String  _geteventname() throws Exception{
return _eventname_;
}
/**
 * Acts only while playing. Moving back to ready lets _play resume the same back-end.
 */
public String  _pause() throws Exception{
if (_state==_state_playing) { 
_state = _state_ready;
// A paused position does not move, so the silence check stops until _play starts it again.
_checktimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
if (_islocalfile()) { 
_mediaplayer.Pause();
 }else {
_streamplayer.Pause();
 };
 };
return "";
}
/**
 * Acts only from ready. Volume 0 to 100 is scaled to 0 to 1 for both channels, so Volume 50 gives
 * 0.5.
 */
public String  _play() throws Exception{
if (_state==_state_ready) { 
_playing();
_lastposition = (long) (0);
_checktimer.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_timeupdatetimer.setEnabled(anywheresoftware.b4a.keywords.Common.True);
if (_islocalfile()) { 
_mediaplayer.SetVolume((float) (_data_.Volume/(double)100),(float) (_data_.Volume/(double)100));
_mediaplayer.Play();
 }else {
_streamplayer.SetVolume((float) (_data_.Volume/(double)100),(float) (_data_.Volume/(double)100));
_streamplayer.Play();
 };
 };
return "";
}
public String  _playing() throws Exception{
_state = _state_playing;
_raiseevent("Playing");
return "";
}
/**
 * The stream position is read by calling getPosition through reflection on the wrapped player.
 * Outside the playing state the result is 0.
 */
public long  _getposition() throws Exception{
if (_state==_state_playing) { 
if (_islocalfile()) { 
return _mediaplayer.getPosition();
 }else {
return BA.ObjectToLongNumber(_streamplayerjo.RunMethod("getPosition",(Object[]) anywheresoftware.b4a.keywords.Common.Null));
 }
 }else {
return (long) (0);
 }
}
/**
 * Example: event name "Player1" with suffix "Ready" calls "Player1_Ready". A missing sub is
 * skipped silently, and the call is delayed until the current code returns.
 */
public String  _raiseevent(String _suffix) throws Exception{
String _sub_name = "";
_sub_name = _eventname_+"_"+_suffix;
if (anywheresoftware.b4a.keywords.Common.SubExists(ba,_targetmodule_,_sub_name)) { 
anywheresoftware.b4a.keywords.Common.CallSubDelayed(ba,_targetmodule_,_sub_name);
 };
return "";
}
/**
 * Disabling the load timer here keeps the timeout from firing after a successful load.
 */
public String  _onready() throws Exception{
_state = _state_ready;
_loadtimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_raiseevent("Ready");
return "";
}
/**
 * Stops whichever back-end the current _localfile selects, then releases it and initializes it
 * again under the same event name.
 */
public String  _stop() throws Exception{
_state = _state_stopped;
_lastposition = (long) (0);
_loadtimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_checktimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_timeupdatetimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
// The player is released and set up again so it can be reused for the next track
if (_islocalfile()) { 
_mediaplayer.SetVolume((float) (0),(float) (0));
_mediaplayer.Stop();
_mediaplayer.Release();
_mediaplayer.Initialize2(ba,"B4aPlayer");
 }else {
_streamplayer.SetVolume((float) (0),(float) (0));
_streamplayer.Stop();
_streamplayer.Release();
_streamplayer.Initialize(ba,"B4aStreamPlayer");
// Rebuilt so reflection calls reach the newly initialized player rather than the released one.
_streamplayerjo = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _streamplayer);
 };
return "";
}
/**
 * Marks the player stopped without raising Ended; the fade-out does the actual stop. Because the
 * state is stopped, duration and position read 0 from here on.
 */
public String  _fadeandstop() throws Exception{
_state = _state_stopped;
_lastposition = (long) (0);
_checktimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_timeupdatetimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_fadeout();
return "";
}
/**
 * Example: with a duration of 200000 ms, PreEnded is raised on the first update whose position is
 * at least 185000.
 */
public String  _ontimeupdate() throws Exception{
long _d = 0L;
_raiseevent("TimeUpdate");
_d = _getduration();
// Fires once when 15 seconds or less of the track remain
if (_d>0 && anywheresoftware.b4a.keywords.Common.Not(_preendfired) && _getposition()>=_d-15000) { 
_preendfired = anywheresoftware.b4a.keywords.Common.True;
_raiseevent("PreEnded");
 };
return "";
}
/**
 * A duration of 0 or less only raises TimeUpdate. Fade-out tracks end 2000 ms before the duration,
 * other tracks 200 ms before. Example: with d = 180000 and IsFadeOut set, the end is triggered at
 * position 178000. _onended disables this timer, so the end runs once.
 */
public String  _timeupdatetimer_tick() throws Exception{
long _d = 0L;
_d = _getduration();
if (_d<=0) { 
_ontimeupdate();
return "";
 };
if (_data_.IsFadeOut && _getposition()>=_d-2000) { 
_onended();
_fadeout();
 }else if(_data_.IsFadeOut==anywheresoftware.b4a.keywords.Common.False && _getposition()>=_d-200) { 
_onended();
_fadeout();
 }else {
_ontimeupdate();
 };
return "";
}
/**
 * Only "PLAYING" is dispatched by name; any other sub name returns SubNotFound.
 */
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
// The sender is stored before dispatch so the called sub can read it.
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "PLAYING"))
	return _playing();
return BA.SubDelegator.SubNotFound;
}
}
