package com.syverel.rbox;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;

public class rboxapp extends B4AClass.ImplB4AClass implements BA.SubDelegator {
/**
 * Deletes every file directly inside a folder, leaving subfolders in place, and yields while it
 * works.
 */
public static class ResumableSub_ClearDirAsync extends BA.ResumableSub {
public ResumableSub_ClearDirAsync(rboxapp parent,String _dir) {
this.parent = parent;
this._dir = _dir;
}
rboxapp parent;
String _dir;
boolean _ok = false;
List _entries = null;
int _scanned = 0;
String _name = "";
BA.IterableList group4;
int index4;
int groupLen4;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        try {
        while (true) {
            switch (state) {
                case -1:
Common.ReturnFromResumableSub(this, null);
return;

case 0:
this.state = 1;
// result[0] is the success flag and result[1] the list of names.
Common.WaitFor("complete", ba, this, File.ListFilesAsync(ba, _dir));
this.state = 30;
return;
case 30:
this.state = 1;
_ok = (Boolean) result[0];
_entries = (List) result[1];
break;

case 1:
this.state = 29;
if (_ok && _entries.IsInitialized()) {
this.state = 3;
}
break;

case 3:
this.state = 4;
_scanned = 0;
break;

case 4:
this.state = 28;
group4 = _entries;
index4 = 0;
groupLen4 = group4.getSize();
this.state = 31;
break;

case 6:
this.state = 7;
_scanned++;
break;

case 7:
//subfolders are skipped
this.state = 22;
if (!File.IsDirectory(_dir, _name)) {
this.state = 9;
}
break;

case 9:
this.state = 10;
break;

case 10:
this.state = 21;
// An exception while checking or deleting this entry goes to state 20. That state logs it, and the
// loop moves on to the next entry.
this.catchState = 20;
this.state = 12;
break;

case 12:
this.state = 13;
this.catchState = 20;
break;

case 13:
this.state = 18;
if (File.Exists(_dir, _name)) {
this.state = 15;
}
break;

case 15:
this.state = 18;
File.Delete(_dir, _name);
break;

case 18:
this.state = 21;
break;

case 20:
this.state = 21;
this.catchState = 0;
parent._tracelog("ClearDirAsync", "WARNING! " + Common.LastException(parent.getActivityBA()).getMessage());
break;

case 21:
this.state = 22;
this.catchState = 0;
break;

case 22:
//yield every 400 entries
this.state = 27;
if (_scanned % 400 == 0) {
this.state = 24;
}
break;

case 24:
this.state = 27;
// Sleep(0) lets the message queue run during long folders. _scanned is counted before the check,
// so the first yield comes after the 400th entry.
Common.Sleep(parent.getActivityBA(), this, 0);
this.state = 33;
return;
case 33:
this.state = 27;
break;

case 27:
this.state = 32;
break;

case 31:
this.state = 28;
if (index4 < groupLen4) {
this.state = 6;
_name = BA.ObjectToString(group4.Get(index4));
}
break;

case 32:
this.state = 31;
index4++;
break;

case 28:
this.state = 29;
break;

case 29:
this.state = -1;
// Returns true even when the listing failed, so a caller cannot tell a failed listing from a
// folder that was emptied.
Common.ReturnFromResumableSub(this, true);
return;

            }
        }
        } catch (Exception e) {
            // With no handler active, the exception leaves the sub. Otherwise it is stored for
            // LastException and execution jumps to the handler state.
            if (this.catchState == 0) {
                throw e;
            }
            this.state = this.catchState;
            ba.setLastException(e);
        }
    }
    }
}
/**
 * Counts the files directly inside a folder. Subfolders are not counted.
 */
public static class ResumableSub_CountDirAsync extends BA.ResumableSub {
public ResumableSub_CountDirAsync(rboxapp parent,String _dir) {
this.parent = parent;
this._dir = _dir;
}
rboxapp parent;
String _dir;
boolean _ok = false;
List _entries = null;
long _cnt = 0L;
String _name = "";
BA.IterableList group4;
int index4;
int groupLen4;

@Override
public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
            switch (state) {
                case -1:
Common.ReturnFromResumableSub(this, null);
return;

case 0:
this.state = 1;
Common.WaitFor("complete", ba, this, File.ListFilesAsync(ba, _dir));
this.state = 17;
return;
case 17:
this.state = 1;
_ok = (Boolean) result[0];
_entries = (List) result[1];
break;

case 1:
this.state = 16;
if (_ok && _entries.IsInitialized()) {
this.state = 3;
}else {
this.state = 15;
}
break;

case 3:
this.state = 4;
_cnt = 0L;
break;

case 4:
this.state = 13;
group4 = _entries;
index4 = 0;
groupLen4 = group4.getSize();
this.state = 18;
break;

case 6:
this.state = 7;
break;

case 7:
this.state = 12;
if (!File.IsDirectory(_dir, _name)) {
this.state = 9;
}
break;

case 9:
this.state = 12;
_cnt += 1L;
break;

case 12:
this.state = 19;
break;

case 13:
this.state = 16;
Common.ReturnFromResumableSub(this, _cnt);
return;

case 15:
//listing failed
this.state = 16;
// -1 marks a failed listing. A real count is never negative, so callers can tell the two apart.
Common.ReturnFromResumableSub(this, -1L);
return;

case 16:
this.state = -1;
break;

case 18:
this.state = 13;
if (index4 < groupLen4) {
this.state = 6;
_name = BA.ObjectToString(group4.Get(index4));
}
break;

case 19:
this.state = 18;
index4++;
break;

            }
        }
    }
}
/**
 * Appends every listed ad whose file is missing or too small, then deletes files in the ads folder
 * that are no longer listed.
 */
public static class ResumableSub_CreateAdsDownloadList extends BA.ResumableSub {
public ResumableSub_CreateAdsDownloadList(rboxapp parent) {
this.parent = parent;
}
rboxapp parent;
String _subname = "";
int _numberofads = 0;
Map _keepads = null;
int _i = 0;
_trackdata _track = null;
String _adpath = "";
boolean _exists = false;
long _sz = 0L;
String _filename = "";
BA.IterableList group44;
int index44;
int groupLen44;
int step8;
int limit8;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        try {
        while (true) {
            switch (state) {
                case -1:
return;

case 0:
this.state = 1;
_subname = "CreateAdsDownloadList";
parent._tracelog("CreateAdsDownloadList","Create AdsDownloadList");
break;

case 1:
this.state = 6;
// Without cache entries, nothing is added to downloadList and no ad files are removed.
if (!parent._cacheini._hasentries()) {
this.state = 3;
}
break;

case 3:
this.state = 6;
return;

case 6:
this.state = 7;
// NumberOfAds is parsed as a double and truncated. When it is absent it is 0 and no ad sections
// are read. A non-numeric value throws out of this sub. Sections are read as AD_1 to AD_N.
_numberofads = (int)(Double.parseDouble(parent._cacheini._getvalue("ADS","NumberOfAds",BA.NumberToString(0))));
parent._tracelog(_subname, "NumberOfAds: " + BA.NumberToString(_numberofads));
//list of current (valid) ads
_keepads = new Map();
_keepads.Initialize();
break;

case 7:
this.state = 35;
step8 = 1;
limit8 = _numberofads;
_i = 1;
this.state = 49;
break;

case 9:
this.state = 10;
break;

case 10:
this.state = 13;
// Yields to the message queue before every eighth ad (i = 8, 16, ...).
if (_i % 8 == 0) {
this.state = 12;
}
break;

case 12:
this.state = 13;
Common.Sleep(parent.getActivityBA(), this, 0);
this.state = 51;
return;
case 51:
this.state = 13;
break;

case 13:
this.state = 14;
_track = new _trackdata();
_track.Initialize();
_track.CatalogID = (int)(Double.parseDouble(parent._cacheini._getvalue("AD_"+BA.NumberToString(_i),"ID",BA.NumberToString(0))));
_adpath = parent._cacheini._getvalue("AD_"+BA.NumberToString(_i),"File","");
_track.Url = "https://"+parent._host+_adpath;
_track.Dir = parent._adsdir;
// Gain defaults to -3 when the section has none.
_track.Gain = Double.parseDouble(parent._cacheini._getvalue("AD_"+BA.NumberToString(_i),"Gain",BA.NumberToString(-3)));
// An Interruptor value of exactly "1" selects the interrupting play type. Any other value, or
// none, selects the plain ad type.
_track.PlayType = (int)(BA.ObjectToNumber(((parent._cacheini._getvalue("AD_"+BA.NumberToString(_i),"Interruptor",BA.NumberToString(0)).equals(BA.NumberToString(1))) ? (Object)(parent._play_type_iad) : (Object)(parent._play_type_ad))));
// The local file name is the catalog ID alone. An ad with no ID is stored as "0", and two sections
// with the same ID share one file and one key.
_track.FileName = ""+BA.NumberToString(_track.CatalogID);
_keepads.Put(_track.FileName, true);
_exists = File.Exists(parent._adsdir, _track.FileName);
_sz = -1L;
break;

case 14:
this.state = 23;
if (_exists) {
this.state = 16;
}
break;

case 16:
this.state = 17;
break;

case 17:
this.state = 22;
this.catchState = 21;
this.state = 19;
break;

case 19:
this.state = 22;
this.catchState = 21;
// If reading the size throws, _sz stays -1, which counts as too small, so the ad is downloaded
// again.
_sz = File.Size(parent._adsdir, _track.FileName);
break;

case 21:
this.state = 22;
this.catchState = 0;
_sz = -1L;
break;

case 22:
this.state = 23;
this.catchState = 0;
break;

case 23:
//missing ads, and ads of 10000 bytes or less, are downloaded again
this.state = 34;
if (!_exists) {
this.state = 25;
}else if (_sz <= 10000L) {
this.state = 27;
}
break;

case 25:
this.state = 34;
parent._downloadlist.Add(_track);
parent._tracelog(_subname, "Ad " + BA.NumberToString(_track.CatalogID) + " missing \u2192 will download");
break;

case 27:
this.state = 28;
parent._downloadlist.Add(_track);
parent._tracelog(_subname, "Ad " + BA.NumberToString(_track.CatalogID) + " too small (" + BA.NumberToString(_sz) + " B) \u2192 re-download");
break;

case 28:
this.state = 33;
this.catchState = 32;
this.state = 30;
break;

case 30:
this.state = 33;
this.catchState = 32;
// The short file is deleted before it is downloaded again. A failed delete is only logged.
File.Delete(parent._adsdir, _track.FileName);
break;

case 32:
this.state = 33;
this.catchState = 0;
parent._tracelog(_subname, "WARNING! " + Common.LastException(parent.getActivityBA()).getMessage());
break;

case 33:
this.state = 34;
this.catchState = 0;
break;

case 34:
this.state = 50;
break;

case 35:
//remove ad files that are no longer listed
this.state = 48;
// The listing is synchronous. The loop below sleeps once per listed file, before checking it.
group44 = File.ListFiles(parent._adsdir);
index44 = 0;
groupLen44 = group44.getSize();
this.state = 52;
break;

case 37:
this.state = 38;
Common.Sleep(parent.getActivityBA(), this, 0);
this.state = 54;
return;
case 54:
this.state = 38;
break;

case 38:
this.state = 47;
// Any name in the ads folder that is not a kept ad ID is deleted.
if (!_keepads.ContainsKey(_filename)) {
this.state = 40;
}
break;

case 40:
this.state = 41;
break;

case 41:
this.state = 46;
this.catchState = 45;
this.state = 43;
break;

case 43:
this.state = 46;
this.catchState = 45;
parent._tracelog(_subname, "Deleting Ad file " + _filename);
File.Delete(parent._adsdir, _filename);
break;

case 45:
this.state = 46;
this.catchState = 0;
parent._tracelog(_subname, "WARNING! " + Common.LastException(parent.getActivityBA()).getMessage());
break;

case 46:
this.state = 47;
this.catchState = 0;
break;

case 47:
this.state = 53;
break;

case 48:
this.state = -1;
break;

case 49:
this.state = 35;
if ((step8 > 0 && _i <= limit8) || (step8 < 0 && _i >= limit8)) this.state = 9;
break;

case 50:
this.state = 49;
_i += step8;
break;

case 52:
this.state = 48;
if (index44 < groupLen44) {
this.state = 37;
_filename = BA.ObjectToString(group44.Get(index44));
}
break;

case 53:
this.state = 52;
index44++;
break;

            }
        }
        } catch (Exception e) {
            if (this.catchState == 0) {
                throw e;
            }
            this.state = this.catchState;
            ba.setLastException(e);
        }
    }
    }
}
/**
 * Rebuilds downloadList in order: validate the cache, clean it, add ads, then add music.
 */
public static class ResumableSub_CreateDownloadList extends BA.ResumableSub {
public ResumableSub_CreateDownloadList(rboxapp parent) {
this.parent = parent;
}
rboxapp parent;
String _subname = "";
boolean _ok = false;
long _tstart = 0L;
long _tads = 0L;
long _tmusic = 0L;

@Override
public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
            switch (state) {
                case -1:
return;

case 0:
this.state = 1;
_subname = "CreateDownloadList";
parent._tracelog("CreateDownloadList","Create a download list...");
parent._tracelog(_subname, "DeviceTime: " + DateTime.Time(DateTime.getNow()));
// A failed validation is only logged. The lists are still built from whatever the cache holds.
Common.WaitFor("complete", ba, this, parent._validatecachefastasync());
this.state = 5;
return;
case 5:
this.state = 1;
_ok = (Boolean) result[0];
break;

case 1:
this.state = 4;
if (!_ok) {
this.state = 3;
}
break;

case 3:
this.state = 4;
parent._tracelog(_subname,"WARNING: cache validation failed; proceeding with best-effort");
break;

case 4:
this.state = -1;
// cleaning stays true while the cache is cleaned and the lists are built. downloadList is emptied
// first because the ad step only appends to it.
parent._cleaning = true;
parent._downloadlist.Clear();
_tstart = DateTime.getNow();
parent._cachecleaning();
_tads = DateTime.getNow();
parent._createadsdownloadlist();
parent._tracelog("CreateAdsDownloadList", "Done in " + BA.NumberToString(DateTime.getNow() - _tads) + " ms");
_tmusic = DateTime.getNow();
parent._createmusicdownloadlist();
parent._tracelog("CreateMusicDownloadList", "Done in " + BA.NumberToString(DateTime.getNow() - _tmusic) + " ms");
parent._tracelog(_subname, "Total time " + BA.NumberToString(DateTime.getNow() - _tstart) + " ms");
parent._setplayinterval(0L);
parent._cleaning = false;
break;

            }
        }
    }
}
// Starts ClearDirAsync. Callers Wait For "complete" on the returned wrapper; result[0] is always True.
public Common.ResumableSubWrapper  _cleardirasync(String _dir) throws Exception{
ResumableSub_ClearDirAsync rsub = new ResumableSub_ClearDirAsync(this,_dir);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
// Starts CountDirAsync. Callers Wait For "complete" on the returned wrapper; result[0] is the number
// of files (a Long), or -1 when the folder could not be listed.
public Common.ResumableSubWrapper  _countdirasync(String _dir) throws Exception{
ResumableSub_CountDirAsync rsub = new ResumableSub_CountDirAsync(this,_dir);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
// Appends the missing ads of the ads schedule to downloadList and deletes unlisted ad files.
public void  _createadsdownloadlist() throws Exception{
new ResumableSub_CreateAdsDownloadList(this).resume(ba, null);
}
// Rebuilds downloadList from the ads and music schedules and re-arms the download timer. Started
// whenever a music or ads schedule is applied in cache mode (LoadSchedule, LoadAds).
public void  _createdownloadlist() throws Exception{
new ResumableSub_CreateDownloadList(this).resume(ba, null);
}
}
