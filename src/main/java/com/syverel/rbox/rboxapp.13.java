package com.syverel.rbox;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

public class rboxapp extends B4AClass.ImplB4AClass implements BA.SubDelegator{

/**
 * Applies settings from the streamed INI text, persists them encrypted, then builds the next track
 * and passes it to loadNextTrack.
 */
public static class ResumableSub_ProcessingStreamingData extends BA.ResumableSub {
public ResumableSub_ProcessingStreamingData(com.syverel.rbox.rboxapp parent,String _data) {
this.parent = parent;
this._data = _data;
}
com.syverel.rbox.rboxapp parent;
String _data;
String _subname = "";
com.syverel.rbox.inidata _ini = null;
String[] _dt = null;
double _version = 0;
int _c = 0;
boolean _ok = false;
boolean _ge = false;
com.syverel.rbox.rboxapp._trackdata _track = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
_subname = "ProcessingStreamingData";
parent._statusmessage = "Data processing...";
parent._tracelog(_subname,"Player in streaming mode");
if (true) break;

case 1:
this.state = 4;
// Leaving cache mode drops the schedule and queued ads, and persists SafMode as false so the
// setting survives a restart.
if (parent._cachemode == parent.__c.True) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 4;
parent._cachemode = parent.__c.False;
parent._scheduleini._clear();
parent._adqueue.Clear();
parent._settingsstore._putencrypted("SafMode",(Object)(parent.__c.False),parent._storetag);
 if (true) break;

case 4:
this.state = 5;
_ini = new com.syverel.rbox.inidata();
_ini._initialize(ba,_data);
// ClientDateTime is expected as "date time" separated by one space; index 0 is parsed as the date
// and index 1 as the time.
_dt = parent.__c.Regex.Split(" ",_ini._getvalue("PLAYLIST","ClientDateTime",BA.NumberToString(0)));
parent._clientdatetime = parent.__c.DateTime.DateTimeParse(_dt[(int) (0)],_dt[(int) (1)]);
// Offset in milliseconds of client time minus device time; a client clock 2000 ms ahead stores
// 2000.
parent._deltadatetime = (long) (parent._clientdatetime-parent.__c.DateTime.getNow());
parent._settingsstore._putencrypted("DeviceDateTime",(Object)(parent.__c.DateTime.getNow()),parent._storetag);
parent._settingsstore._putencrypted("ClientDateTime",(Object)(parent._clientdatetime),parent._storetag);
parent._settingsstore._putencrypted("DeltaDateTime",(Object)(parent._deltadatetime),parent._storetag);
// Tracing turns on only for the exact value "1"; any other value or a missing key turns it off.
parent._tracelogenabled = _ini._getvalue("PLAYLIST","TraceLog",BA.NumberToString(0)).equals(BA.NumberToString(1));
parent._settingsstore._putencrypted("TraceLog",(Object)(parent._tracelogenabled),parent._storetag);
// Parsed as a double then truncated, so "2.9" gives 2; -1 is used when the key is missing.
parent._rebootinterval = (int) (Double.parseDouble(_ini._getvalue("PLAYLIST","RebootTime",BA.NumberToString(-1))));
// The default is the running version, so a missing key never counts as newer and never starts an
// update.
_version = Double.parseDouble(_ini._getvalue("PLAYLIST","RBoxAndroidVersion",BA.NumberToString(parent._appversion)));
 if (true) break;

case 5:
this.state = 8;
// An update starts only when none is in progress, the device is rooted and the reported version is
// strictly higher.
if (parent._updatestate==parent._update_none && parent._hasroot && _version>parent._appversion) { 
this.state = 7;
}if (true) break;

case 7:
this.state = 8;
parent._statusmessage = "Waiting for update...";
parent._tracelog(_subname,"Detected a new "+BA.NumberToString(_version)+" version of the application");
parent._updatestate = parent._update_automatically;
parent._getupdate();
 if (true) break;

case 8:
this.state = 9;
parent._subscriptionenddate = parent.__c.DateTime.DateParse(_ini._getvalue("SAF","SubscriptionEndDate","01/01/2023"));
parent._settingsstore._putencrypted("SubscriptionEndDate",(Object)(parent._subscriptionenddate),parent._storetag);
parent._currentadsvolume = (int) (Double.parseDouble(_ini._getvalue("PLAYLIST","VolumeAds",BA.NumberToString(parent._adsvolume))));
parent._currentmusicvolume = (int) (Double.parseDouble(_ini._getvalue("PLAYLIST","VolumeMusic",BA.NumberToString(parent._musicvolume))));
_c = (int) (Double.parseDouble(_ini._getvalue("PLAYLIST","Channels",BA.NumberToString(0))));
 if (true) break;

case 9:
this.state = 12;
// A changed channel count is persisted and the cache is cleared before later settings are read.
if (parent._channels!=_c) { 
this.state = 11;
}if (true) break;

case 11:
this.state = 12;
parent._channels = _c;
parent._tracelog(_subname,"Change the number of channels. New value: "+BA.NumberToString(parent._channels));
parent._settingsstore._putencrypted("Channels",(Object)(parent._channels),parent._storetag);
// Resumes at state 30 once the cache has been cleared
parent.__c.WaitFor("complete", ba, this, parent._cacheclear());
this.state = 30;
return;
case 30:
this.state = 12;
// result[0] carries the Boolean value sent with the "complete" event.
_ok = (Boolean) result[0];
;
if (true) break;

case 12:
this.state = 13;
;
// A missing GainEnabled key counts as enabled.
_ge = _ini._getvalue("PLAYLIST","GainEnabled",BA.NumberToString(1)).equals(BA.NumberToString(1));
 if (true) break;

case 13:
this.state = 16;
if (parent._gainenabled!=_ge) { 
this.state = 15;
}if (true) break;

case 15:
this.state = 16;
parent._gainenabled = _ge;
parent._tracelog(_subname,"The status of automatic volume control has been changed. New value: "+BA.ObjectToString(parent._gainenabled));
parent._settingsstore._putencrypted("GainEnabled",(Object)(parent._gainenabled),parent._storetag);
 if (true) break;

case 16:
this.state = 17;
// SleepTime is read in seconds and stored in milliseconds, e.g. 30 becomes 30000.
parent._countdownmillis = (long) (Double.parseDouble(_ini._getvalue("PLAYLIST","SleepTime",BA.NumberToString(parent._countdownmillis)))*1000);
// Ads are scheduled ten seconds out on every pass, before any early return below.
parent._scheduleadsin((long) (10000));
 if (true) break;

case 17:
this.state = 20;
// With a positive countdown the sub ends here without loading a track; another check is scheduled
// five minutes later.
if (parent._countdownmillis>0) { 
this.state = 19;
}if (true) break;

case 19:
this.state = 20;
parent._isadplaying = parent.__c.False;
parent._tracelog(_subname,"Starting in "+parent.__c.DateTime.Time(parent._countdownmillis));
parent._schedulenextin((long) (5*60*1000));
return;

case 20:
this.state = 23;
// An ad of this play type that is already current is not replaced by the streamed track.
if (parent._playingtrack.PlayType==parent._play_type_iad) { 
this.state = 22;
}if (true) break;

case 22:
this.state = 23;
return;

case 23:
this.state = 24;
_track = new com.syverel.rbox.rboxapp._trackdata();
_track.Initialize();
_track.Url = _ini._getvalue("PLAYLIST","File1","");
// Length1 is in seconds; 215 becomes 215000 ms.
_track.Duration = (long) (Double.parseDouble(_ini._getvalue("PLAYLIST","Length1",BA.NumberToString(0)))*1000);
_track.PlayListID = (int) (Double.parseDouble(_ini._getvalue("PLAYLIST","PlayListID",BA.NumberToString(0))));
_track.PlayType = (int) (Double.parseDouble(_ini._getvalue("PLAYLIST","PlayType",BA.NumberToString(parent._play_type_music))));
 if (true) break;

case 24:
this.state = 29;
// Music takes its id from CatalogID1 and is cached in the music directory; every other play type
// uses AdId and the ads directory.
if (_track.PlayType==parent._play_type_music) { 
this.state = 26;
}else {
this.state = 28;
}if (true) break;

case 26:
this.state = 29;
_track.CatalogID = (int) (Double.parseDouble(_ini._getvalue("PLAYLIST","CatalogID1",BA.NumberToString(0))));
_track.Title = _ini._getvalue("PLAYLIST","Artist1","")+" - "+_ini._getvalue("PLAYLIST","Title1","");
_track.Dir = parent._cachedir;
 if (true) break;

case 28:
this.state = 29;
_track.CatalogID = (int) (Double.parseDouble(_ini._getvalue("PLAYLIST","AdId",BA.NumberToString(0))));
_track.Title = _ini._getvalue("PLAYLIST","Title1","");
_track.Dir = parent._adsdir;
 if (true) break;

case 29:
this.state = -1;
;
// Gain defaults to -3 when absent.
_track.Gain = (double) (Double.parseDouble(_ini._getvalue("PLAYLIST","Gain",BA.NumberToString(-3))));
// The catalog or ad id doubles as the file name.
_track.FileName = BA.NumberToString(_track.CatalogID);
parent._statusmessage = "";
parent._loadnexttrack(_track);
if (true) break;

            }
        }
    }
}

/**
 * Reboots only on rooted devices, stopping playback and waiting three seconds first.
 */
public static class ResumableSub_Reboot extends BA.ResumableSub {
public ResumableSub_Reboot(com.syverel.rbox.rboxapp parent) {
this.parent = parent;
}
com.syverel.rbox.rboxapp parent;
String _subname = "";
ice.rootcmd.RootCmd _c = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
_subname = "Reboot";
parent._tracelog("Reboot","Reboot");
if (true) break;

case 1:
this.state = 6;
if (parent._hasroot) { 
this.state = 3;
}else {
this.state = 5;
}if (true) break;

case 3:
this.state = 6;
parent._stopplayback();
// Give playback time to stop before rebooting
parent.__c.Sleep(parent.getActivityBA(),this,(int) (3000));
this.state = 7;
return;
case 7:
this.state = 6;
;
_c = new ice.rootcmd.RootCmd();
_c.execRootCmdSilent("reboot");
 if (true) break;

case 5:
this.state = 6;
parent._tracelog(_subname,"Rebooting is not supported on this device");
 if (true) break;

case 6:
this.state = -1;
;
if (true) break;

            }
        }
    }
}

// Starts ProcessingStreamingData with the [PLAYLIST] answer of GetNext.
public void  _processingstreamingdata(String _data) throws Exception{
new ResumableSub_ProcessingStreamingData(this,_data).resume(ba, null);
}
// Starts Reboot (REBOOT command of the server, or the reboot hour in MainTimer_Tick).
public void  _reboot() throws Exception{
new ResumableSub_Reboot(this).resume(ba, null);
}
}
