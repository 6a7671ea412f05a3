package com.syverel.rbox;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;

public class rboxapp extends B4AClass.ImplB4AClass implements BA.SubDelegator{

public static class ResumableSub_RebuildCacheMapAsync extends BA.ResumableSub {
public ResumableSub_RebuildCacheMapAsync(com.syverel.rbox.rboxapp parent) {
this.parent = parent;
}
com.syverel.rbox.rboxapp parent;
String _subname = "";
long _t0 = 0L;
anywheresoftware.b4a.objects.collections.Map _newmap = null;
boolean _ok = false;
anywheresoftware.b4a.objects.collections.List _entries = null;
int _scanned = 0;
int _added = 0;
int _pauses = 0;
String _name = "";
com.syverel.rbox.rboxapp._filemeta _fm = null;
long _dt = 0L;
double _r = 0;
String _rate = "";
anywheresoftware.b4a.BA.IterableList entryGroup;
int entryIndex;
int entryCount;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
try {
        switch (state) {
            case -1:
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this,null);
return;

case 0:
this.state = 1;
_subname = "RebuildCacheMapAsync";
_newmap = new anywheresoftware.b4a.objects.collections.Map();
_t0 = anywheresoftware.b4a.keywords.Common.DateTime.getNow();
_newmap.Initialize();
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, anywheresoftware.b4a.keywords.Common.File.ListFilesAsync(ba,parent._cachedir));
this.state = 28;
return;
case 28:
this.state = 1;
_ok = (Boolean) result[0];
_entries = (anywheresoftware.b4a.objects.collections.List) result[1];
// A failed listing or an uninitialized list both end the rebuild with False, before any entry is
// read.
if (anywheresoftware.b4a.keywords.Common.Not(_ok) || _entries.IsInitialized()==anywheresoftware.b4a.keywords.Common.False) { 
this.state = 3;
}else {
this.state = 4;
}if (true) break;

case 3:
this.state = 4;
parent._tracelog(_subname,"ListFilesAsync failed");
if (true) {
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this,anywheresoftware.b4a.keywords.Common.False);return;};

case 4:
this.state = 5;
_scanned = 0;
_added = 0;
_pauses = 0;
if (true) break;

case 5:
this.state = 21;
entryGroup = _entries;
entryIndex = 0;
entryCount = entryGroup.getSize();
this.state = 29;
if (true) break;

case 7:
this.state = 8;
_scanned = (int) (_scanned+1);
if (true) break;

case 8:
this.state = 17;
// Directories are counted in scanned but never added, so scanned can exceed total.
if (anywheresoftware.b4a.keywords.Common.File.IsDirectory(parent._cachedir,_name)==anywheresoftware.b4a.keywords.Common.False) { 
this.state = 10;
}if (true) break;

case 10:
this.state = 11;
if (true) break;

case 11:
this.state = 16;
// Errors reading one file's metadata go to case 15. That entry is logged and skipped, and the scan
// goes on.
this.catchState = 15;
this.state = 13;
if (true) break;

case 13:
this.state = 16;
this.catchState = 15;
_fm = new com.syverel.rbox.rboxapp._filemeta();
_fm.Initialize();
_fm.LastModified = anywheresoftware.b4a.keywords.Common.File.LastModified(parent._cachedir,_name);
_fm.Size = anywheresoftware.b4a.keywords.Common.File.Size(parent._cachedir,_name);
_newmap.Put((Object)(_name),(Object)(_fm));
_added = (int) (_added+1);
 if (true) break;

case 15:
this.state = 16;
this.catchState = 0;
parent._tracelog(_subname,"WARNING! "+anywheresoftware.b4a.keywords.Common.LastException(parent.getActivityBA()).getMessage());
 if (true) break;

case 16:
this.state = 17;
this.catchState = 0;
 if (true) break;

case 17:
this.state = 20;
// Yield to the message loop every 500 scanned entries
if (_scanned % 500 == 0) {
this.state = 19;
}
if (true) break;

case 19:
this.state = 20;
_pauses = (int) (_pauses+1);
anywheresoftware.b4a.keywords.Common.Sleep(parent.getActivityBA(),this,0);
this.state = 31;
return;
case 31:
this.state = 20;
 if (true) break;

case 20:
this.state = 30;
 if (true) break;

case 30:
this.state = 29;
entryIndex++;
if (true) break;

case 29:
this.state = 21;
if (entryIndex < entryCount) {
this.state = 7;
_name = BA.ObjectToString(entryGroup.Get(entryIndex));
}
if (true) break;

case 21:
this.state = 22;
// The map is swapped in only after the whole scan, so readers never see a half-built map. An early
// failure return leaves the previous map in place.
parent._cachemap = _newmap;
_dt = (long) (anywheresoftware.b4a.keywords.Common.DateTime.getNow()-_t0);
_rate = "";
if (true) break;

case 22:
this.state = 27;
// An elapsed time of 0 ms would divide by zero, so the rate is shown as a dash instead.
if (_dt>0) { 
this.state = 24;
}else {
this.state = 26;
}if (true) break;

case 24:
this.state = 27;
// Example: 1500 entries in 3000 ms give 1500 / 3.0 = 500.0 files/s.
_r = _scanned/(double)(_dt/(double)1000);
_rate = anywheresoftware.b4a.keywords.Common.NumberFormat2(_r,(int) (1),(int) (1),(int) (1),anywheresoftware.b4a.keywords.Common.False)+" files/s";
 if (true) break;

case 26:
this.state = 27;
_rate = "—";
 if (true) break;

case 27:
this.state = -1;
parent._tracelog(_subname,"OK. scanned="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_scanned))+", total="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(parent._cachemap.getSize()))+", pauses="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_pauses))+", time="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_dt))+" ms, rate="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_rate)));
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this,anywheresoftware.b4a.keywords.Common.True);
return;
         }
} catch (Exception e0) {
// A catchState of 0 means no per-file handler is active, so the exception leaves the sub.
if (this.catchState == 0)
    throw e0;
this.state = this.catchState;
ba.setLastException(e0);
}
    }
}
}
public static class ResumableSub_ScheduleTimer_Tick extends BA.ResumableSub {
public ResumableSub_ScheduleTimer_Tick(com.syverel.rbox.rboxapp parent) {
this.parent = parent;
}
com.syverel.rbox.rboxapp parent;
String _subname = "";
String _url = "";
com.syverel.rbox.httpjob _j = null;
String _data = "";
com.syverel.rbox.inidata _ini = null;
int _id = 0;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
_subname = "ScheduleTimer_Tick";
// The timer stays off while the request is pending, so ticks cannot overlap. Each path below
// either re-arms it through schedulein or loads the schedule, except when the state is off.
parent._scheduletimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
parent._tracelog(_subname,"Request a music schedule...");
_url = "https://"+parent._host+"/str/scheduleini.cfm/asynch.true/did."+parent._deviceid+"/tok."+parent._token;
// The token is masked in the trace log
parent._tracelog(_subname,"URL "+"https://"+parent._host+"/str/scheduleini.cfm/asynch.true/did."+parent._deviceid+"/tok.***");
parent._prepareadsrequest();
_j = new com.syverel.rbox.httpjob();
_j._initialize(ba,"",parent);
_j._download(_url);
_j._getrequest().SetHeader("User-Agent",parent._appname+" PEARL (OS: "+parent._osversion+")");
_j._getrequest().SetHeader("TTLParam",parent._ttlparam);
anywheresoftware.b4a.keywords.Common.WaitFor("jobdone", ba, this, _j);
this.state = 16;
return;
case 16:
this.state = 1;
_j = (com.syverel.rbox.httpjob) result[0];
if (true) break;

case 1:
this.state = 4;
// The state is checked after the response arrives because it may turn off during the wait. A
// cancelled request is not retried.
if (parent._state==parent._state_off) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 4;
parent._tracelog(_subname,"Request canceled");
_j._release();
if (true) return ;

case 4:
this.state = 7;
// Any status other than 200 is retried after 10 s.
if (_j._response.getStatusCode()!=200) { 
this.state = 6;
}if (true) break;

case 6:
this.state = 7;
parent._tracelog(_subname,"WARNING! "+_j._errormessage);
_j._release();
parent._schedulein((long) (10000));
if (true) return ;

case 7:
this.state = 8;
_data = _j._getstring();
_j._release();
_ini = new com.syverel.rbox.inidata();
_ini._initialize(ba,_data);
if (true) break;

case 8:
this.state = 11;
if (_ini._hasentries()==anywheresoftware.b4a.keywords.Common.False) { 
this.state = 10;
}if (true) break;

case 10:
this.state = 11;
parent._tracelog(_subname,"WARNING! The music schedule from the server is not ready");
parent._schedulein((long) (10000));
if (true) return ;

case 11:
this.state = 12;
// A missing ID falls back to 0 and is rejected below. A non-numeric ID throws here.
_id = (int)(Double.parseDouble(_ini._getvalue("SCHEDULE","ID",BA.NumberToString(0))));
if (true) break;

case 12:
this.state = 15;
if (_id==0) { 
this.state = 14;
}if (true) break;

case 14:
this.state = 15;
parent._tracelog(_subname,"WARNING! The music schedule from the server has an incorrect structure");
parent._schedulein((long) (10000));
if (true) return ;

case 15:
this.state = -1;
parent._tracelog(_subname,"The music schedule from the server is saved");
// The schedule is stored only after it has entries and a non-zero ID, so a bad response never
// overwrites a good one.
parent._settingsstore._putencrypted("Schedule",_data,parent._storetag);
parent._loadschedule();
if (true) break;

            }
        }
    }
}
public static class ResumableSub_ResetData extends BA.ResumableSub {
public ResumableSub_ResetData(com.syverel.rbox.rboxapp parent) {
this.parent = parent;
}
com.syverel.rbox.rboxapp parent;
String _subname = "";
anywheresoftware.b4a.objects.collections.List _list1 = null;
boolean _ok = false;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
_subname = "ResetData";
_list1 = new anywheresoftware.b4a.objects.collections.List();
_list1.Initialize();
// Keep the trace log across the reset
_list1 = (anywheresoftware.b4a.objects.collections.List) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(parent._settingsstore._getencrypted("TraceLogData",_list1.getObject(),parent._storetag)));
parent._tracelog(_subname,"Reset data");
parent._settingsstore._resettable();
// Connection identity, history and channel count are written back so they survive the reset.
parent._settingsstore._putencrypted("Host",parent._host,parent._storetag);
parent._settingsstore._putencrypted("DeviceId",parent._deviceid,parent._storetag);
parent._settingsstore._putencrypted("Token",parent._token,parent._storetag);
parent._settingsstore._putencrypted("HistoryList1",parent._historylist1.getObject(),parent._storetag);
parent._settingsstore._putencrypted("HistoryList2",parent._historylist2.getObject(),parent._storetag);
parent._settingsstore._putencrypted("TraceLogData",_list1.getObject(),parent._storetag);
parent._settingsstore._putencrypted("Channels",parent._channels,parent._storetag);
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, parent._rebuildcachemapasync());
this.state = 1;
return;
case 1:
this.state = -1;
_ok = (Boolean) result[0];
// If the rebuild failed, the map is unchanged and this size comes from the previous map.
parent._cachesize = parent._cachemap.getSize();
if (true) break;

            }
        }
    }
}
// Starts ResetData (RESET DATA command of the server): clears the store but keeps the connection
// settings, the history lists, the trace log and the number of channels.
public void  _resetdata() throws Exception{
new ResumableSub_ResetData(this).resume(ba, null);
}
}
