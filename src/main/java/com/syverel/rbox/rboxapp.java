package com.syverel.rbox;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.phone.Phone;
import anywheresoftware.b4j.object.JavaObject;

import b4a.example.dateutils;

public class rboxapp extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    private static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new BA(_ba, this, htSubs, "com.syverel.rbox.rboxapp");
            // The sub table is static and loaded once per process, then shared by every instance.
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            
        }
        // Class globals are set up again on each initialization.
        if (BA.isShellModeRuntimeCheck(ba)) 
			   this.getClass().getMethod("_class_globals", rboxapp.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public static class _filemeta{
public boolean IsInitialized;
public long LastModified;
public long Size;
public void Initialize() {
IsInitialized = true;
LastModified = 0L;
Size = 0L;
}
@Override
		public String toString() {
			return BA.TypeToString(this, false);
		}}
public int _event_download_max_length = 0;
public int _state_off = 0;
public int _state_start = 0;
public int _state_on = 0;
public int _play_mode_manually = 0;
public int _play_mode_automatically = 0;
public int _play_type_music = 0;
public int _play_type_ad = 0;
public int _play_type_iad = 0;
public int _play_type_adhoc = 0;
public int _update_none = 0;
public int _update_automatically = 0;
public int _update_manually = 0;
public int _update_downloaded = 0;
public int _update_error = 0;
public int _status_stopped = 0;
public int _status_playing = 0;
public int _status_paused = 0;
public int _status_countdown = 0;
public String _host = "";
public String _token = "";
public String _statusmessage = "";
public String _countdowntext = "";
public String _deviceid = "";
public String _storetag = "";
public String _currenttrackname = "";
public String _currentadname = "";
public String _appname = "";
public double _appversion = 0;
public int _currenttrackindex = 0;
public int _state = 0;
public boolean _cachemode = false;
public int _cachesize = 0;
public int _playmode = 0;
public com.syverel.rbox.rboxapp._trackdata _queuedtrack = null;
public com.syverel.rbox.rboxapp._trackdata _playingtrack = null;
public com.syverel.rbox.audioplayer _mainplayer = null;
public com.syverel.rbox.audioplayer _adplayer = null;
public com.syverel.rbox.audioplayer _iadplayer = null;
public com.syverel.rbox.inidata _scheduleini = null;
public com.syverel.rbox.inidata _cacheini = null;
public com.syverel.rbox.keyvaluestore _settingsstore = null;
public String _cachedir = "";
public String _adsdir = "";
public String _currenturl = "";
public String _cachedir2 = "";
public String _ttlparam = "";
public String _osversion = "";
public anywheresoftware.b4a.objects.Timer _downloadtimer = null;
public anywheresoftware.b4a.objects.Timer _adtimer = null;
public anywheresoftware.b4a.objects.Timer _checktimer = null;
public anywheresoftware.b4a.objects.Timer _clocktimer = null;
public anywheresoftware.b4a.objects.Timer _adstimer = null;
public anywheresoftware.b4a.objects.Timer _datechecktimer = null;
public anywheresoftware.b4a.objects.Timer _retrytimer = null;
public anywheresoftware.b4a.objects.Timer _scheduletimer = null;
public anywheresoftware.b4a.objects.Timer _getnexttimer = null;
public anywheresoftware.b4a.objects.collections.List _adqueue = null;
public anywheresoftware.b4a.objects.collections.List _downloadlist = null;
public anywheresoftware.b4a.objects.collections.List _historylist1 = null;
public anywheresoftware.b4a.objects.collections.List _historylist2 = null;
public anywheresoftware.b4a.objects.collections.List _adsdownloadlist = null;
public boolean _hasroot = false;
public boolean _connected = false;
public boolean _tracelogenabled = false;
public boolean _isupdating = false;
public boolean _isadplaying = false;
public boolean _isnetworkon = false;
public boolean _gainenabled = false;
public long _countdownmillis = 0L;
public long _lastplayposition = 0L;
public long _clientdatetime = 0L;
public long _deltadatetime = 0L;
public long _devicedatetime = 0L;
public long _devicelastdatetime = 0L;
public long _subscriptionenddate = 0L;
public int _channels = 0;
public int _adsvolume = 0;
public int _musicvolume = 0;
public int _currentmusicvolume = 0;
public int _activeplayerindex = 0;
public int _playerstatus = 0;
public int _updatestate = 0;
public int _rebootinterval = 0;
public anywheresoftware.b4a.phone.Phone _phone = null;
public anywheresoftware.b4j.object.JavaObject _javahelper = null;
public double _gain = 0;
public long _offlinetime = 0L;
public int _wakelockresult = 0;
public boolean _isprocessing = false;
public anywheresoftware.b4a.objects.collections.Map _cachemap = null;
public int _notplayingchecks = 0;
public int _noprogresschecks = 0;
public b4a.example.dateutils _dateutils = null;
public com.syverel.rbox.main _main = null;
public com.syverel.rbox.starter _starter = null;
public com.syverel.rbox.options _options = null;
public com.syverel.rbox.helper _helper = null;
public com.syverel.rbox.httputils2service _httputils2service = null;
public String  _addhistoryentry(int _playtype,int _id,int _playlistid,int _duration,String _description) throws Exception{
String _historystr = "";
// Without a device id or token, no history is recorded.
if ((_deviceid.trim()).equals("")) { 
return "";};
if ((_token.trim()).equals("")) { 
return "";};
// Fields are separated by CR LF. Streaming is the inverse of cache mode.
_historystr = "PlayType="+BA.NumberToString(_playtype)+BA.ObjectToString(__c.Chr((int) (13)))+BA.ObjectToString(__c.Chr((int) (10)))+"Streaming="+BA.ObjectToString(__c.Not(_cachemode))+BA.ObjectToString(__c.Chr((int) (13)))+BA.ObjectToString(__c.Chr((int) (10)))+"ID="+BA.NumberToString(_id);
if (_playtype==_play_type_music) { 
// Music durations have 2000 ms taken off before converting to seconds. For example, 185000 ms
// gives 183, and 1000 ms gives 1 because of Abs.
_historystr = _historystr+__c.Chr((int) (13))+__c.Chr((int) (10))+"Duration="+BA.NumberToString(__c.Abs(((double)(_duration-2000)/(double)1000)))+__c.Chr((int) (13))+__c.Chr((int) (10))+"PlaylistID="+BA.NumberToString(_playlistid);
 }else if(_playtype==_play_type_adhoc) { 
_historystr = _historystr+__c.Chr((int) (13))+__c.Chr((int) (10))+"Duration="+BA.NumberToString(__c.Abs(((double)(_duration)/(double)1000)))+__c.Chr((int) (13))+__c.Chr((int) (10))+"Descript="+_description;
 }else {
_historystr = _historystr+__c.Chr((int) (13))+__c.Chr((int) (10))+"Duration="+BA.NumberToString(__c.Abs(((double)(_duration)/(double)1000)));
 };
// The entry always ends with a trailing CR LF.
_historystr = _historystr+__c.Chr((int) (13))+__c.Chr((int) (10))+"DateTime="+dateutils._tickstostring(getActivityBA(),_clientdatetime)+__c.Chr((int) (13))+__c.Chr((int) (10))+"PlayMode="+BA.NumberToString(_playmode)+__c.Chr((int) (13))+__c.Chr((int) (10));
_historylist1.Add((Object)(_historystr));
// The whole list is re-encrypted and stored on every added entry.
_settingsstore._putencrypted("HistoryList1",(Object)(_historylist1.getObject()),_storetag);
return "";
}
public String  _refreshfilemeta(String _relpath) throws Exception{
_filemeta _fm = null;
try { 
// A missing file, or any failure while reading it, removes the entry. This keeps the map from
// holding stale metadata.
if (__c.File.Exists(_cachedir,_relpath)==__c.False) { 
_removefromcachemap(_relpath);
return "";
 };
_fm = new _filemeta();
_fm.Initialize();
_fm.LastModified = __c.File.LastModified(_cachedir,_relpath);
_fm.Size = __c.File.Size(_cachedir,_relpath);
_cachemap.Put((Object)(_relpath),(Object)(_fm));
 } 
       catch (Exception e11) {
			ba.setLastException(e11);
_removefromcachemap(_relpath);
 };
return "";
}
public void _adstimer_tick() throws Exception {
new ResumableSub_AdsTimer_Tick(this).resume(ba, null);
}
public void _cachecleaning() throws Exception {
new ResumableSub_CacheCleaning(this).resume(ba, null);
}
public anywheresoftware.b4a.keywords.Common.ResumableSubWrapper _cacheclear() throws Exception {
ResumableSub_CacheClear rsub = new ResumableSub_CacheClear(this);
rsub.resume(ba, null);
return (anywheresoftware.b4a.keywords.Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.keywords.Common.ResumableSubWrapper(), rsub);
}
public long _checkcountdown() throws Exception {
// In streaming mode the stored countdown is returned unchanged.
if (!_cachemode) { 
return _countdownmillis;};
int _eventindex = _currenteventindex();
if (_scheduleini._getstring("EVENT_"+BA.NumberToString(_eventindex),"Status","").equals("Stop")) { 
// the event length is stored in minutes
long _length = (long) (Double.parseDouble(_scheduleini._getstring("EVENT_"+BA.NumberToString(_eventindex),"Length",BA.NumberToString(0)))*60.0*1000.0);
// Both sides go through TimeParse, so the start time and the current client time are compared as
// times of day on the same base date.
long _starttime = DateTime.TimeParse(_scheduleini._getstring("EVENT_"+BA.NumberToString(_eventindex),"StartTime","00:00:00"));
// For example, start 10:00:00 with Length 30 and a client time of 10:10:00 gives 20 minutes
// remaining.
long _remaining = _starttime+_length-DateTime.TimeParse(DateTime.Time(_clientdatetime));
_tracelog("CheckCountdown","Starting in "+DateTime.Time(_remaining));
return _remaining;
 };
_tracelog("CheckCountdown","Starting in "+BA.NumberToString(0));
return 0L;
}
public String  _checkdatetime() throws Exception {
// Missing stored values read as 0, so a first run has no delta and a device time of 0.
Integer _defaultvalue = 0;
long _devicetime = BA.ObjectToLongNumber(_settingsstore._getencrypted("DeviceDateTime",_defaultvalue,_storetag));
long _clienttime = BA.ObjectToLongNumber(_settingsstore._getencrypted("ClientDateTime",_defaultvalue,_storetag));
long _delta = BA.ObjectToLongNumber(_settingsstore._getencrypted("DeltaDateTime",_defaultvalue,_storetag));
_tracelog("CheckDateTime","Current UTC date of the device: "+dateutils._tickstostring(getActivityBA(),DateTime.getNow()));
_tracelog("CheckDateTime","Previous UTC date of the device: "+dateutils._tickstostring(getActivityBA(),_devicetime));
long _mindate = DateTime.DateTimeParse("01/01/2023","00:00:00");
if (_devicetime<_mindate) { 
_tracelog("CheckDateTime","WARNING! Previous device UTC date is less than the minimum date: "+dateutils._tickstostring(getActivityBA(),_mindate));
 };
// The client clock is the device clock shifted by the saved delta.
long _calculated = DateTime.getNow()+_delta;
_tracelog("CheckDateTime","Calculated date of the client: "+dateutils._tickstostring(getActivityBA(),_calculated));
// The date checks here only log warnings and never correct the values.
if (_calculated<_clienttime) { 
_tracelog("CheckDateTime","WARNING! The calculated date of the client is less than the previous date: "+dateutils._tickstostring(getActivityBA(),_clienttime));
 };
// The saved device time only moves forward. If the clock went back, the larger saved value is
// kept.
if (DateTime.getNow()>_devicetime) { 
_devicetime = DateTime.getNow();
_tracelog("CheckDateTime","Device UTC time is longer than saved time");
 }else {
_tracelog("CheckDateTime","Device time is less than saved time");
 };
_tracelog("CheckDateTime","Set saved device time: "+dateutils._tickstostring(getActivityBA(),_devicetime));
if (_devicetime<_mindate) { 
_tracelog("CheckDateTime","WARNING! Previous device date is less than the minimum date: "+dateutils._tickstostring(getActivityBA(),_mindate));
 };
_clientdatetime = _calculated;
_deltadatetime = _delta;
_offlinetime = BA.ObjectToLongNumber(_settingsstore._getencrypted("OfflineTime",_defaultvalue,_storetag));
// The timers are enabled only after the client time, delta and offline time are set.
_datechecktimer.setEnabled(true);
_clocktimer.setEnabled(true);
return "";
}
// strips the scheme, slashes and colons from a URL
public String  _urltokey(String _url) throws Exception {
return _url.replace("https","").replace("http","").replace("/","").replace(":","");
}
// watchdog: checks that playback is running and progressing, otherwise reinitializes the player
public String  _checktimer_tick() throws Exception {
// Stop the timer first so every branch below re-arms it with its own interval. The STATE_OFF
// return leaves it disabled until something else enables it.
_checktimer.setEnabled(false);
if (_state==_state_off) { 
_tracelog("CheckTimer_Tick","The player is stopped");
return "";
 };
if (_countdownmillis>0L) { 
_checktimer.setInterval(30000L);
_checktimer.setEnabled(true);
_tracelog("CheckTimer_Tick","The player is in countdown. Recheck in 30 seconds");
return "";
 };
if (_isprocessing) { 
_checktimer.setInterval(10000L);
_checktimer.setEnabled(true);
_tracelog("CheckTimer_Tick","Processing data. Recheck in 10 seconds");
return "";
 };
if (_playerstatus!=_status_playing) { 
// Uses a two-strike rule. The first tick that is not PLAYING only sets the flag and rechecks in 5
// s. Only a second tick in a row reinitializes the player.
if (_notplayingchecks==0) { 
_notplayingchecks = 1;
_checktimer.setInterval(5000L);
_checktimer.setEnabled(true);
_tracelog("CheckTimer_Tick","Player not in PLAYING. Recheck in 5 seconds");
return "";
 };
// Clear both strike counters before reinitializing, so the fresh player starts with no pending
// strikes.
_notplayingchecks = 0;
_noprogresschecks = 0;
_tracelog("CheckTimer_Tick","WARNING! Player stuck not in PLAYING. Reinitialization.");
_reinitializeplayer();
_scheduleplayback(5000L);
_checktimer.setInterval(30000L);
_checktimer.setEnabled(true);
return "";
 };
long _position = _playingtrack.Position;
long _duration = _playingtrack.Duration;
if (_duration<0L) { 
_duration = 0L;};
if (_position<0L) { 
_position = 0L;};
// The position went backwards, for example on a new track or a seek. Reset the baseline so the
// progress test below compares against the current track.
if (_position<_lastplayposition) { 
_lastplayposition = _position;};
// The last 3 s of a known-length track count as healthy. This keeps the end-of-track stall from
// being taken as silence. A duration of 0 (unknown or clamped) never takes this branch.
if (_duration>0L && _duration-_position<3000L) { 
_lastplayposition = _position;
_notplayingchecks = 0;
_noprogresschecks = 0;
_checktimer.setInterval(30000L);
_checktimer.setEnabled(true);
_tracelog("CheckTimer_Tick","Track near end. Recheck in 30 seconds");
return "";
 };
// Progress must exceed 500 ms since the last check. For example, a baseline of 10000 needs a
// position above 10500.
if (_position>_lastplayposition+500L) { 
_lastplayposition = _position;
_notplayingchecks = 0;
_noprogresschecks = 0;
_checktimer.setInterval(30000L);
_checktimer.setEnabled(true);
_tracelog("CheckTimer_Tick","Progress OK. Recheck in 30 seconds");
return "";
 };
// The same two-strike rule applies to a player that reports PLAYING but does not advance.
if (_noprogresschecks==0) { 
_noprogresschecks = 1;
_checktimer.setInterval(5000L);
_checktimer.setEnabled(true);
_tracelog("CheckTimer_Tick","WARNING! No progress. Recheck in 5 seconds");
return "";
 };
_noprogresschecks = 0;
_notplayingchecks = 0;
_tracelog("CheckTimer_Tick","WARNING! Silence confirmed. Reinitialization.");
_reinitializeplayer();
_scheduleplayback(5000L);
_checktimer.setInterval(30000L);
_checktimer.setEnabled(true);
return "";
}
}
