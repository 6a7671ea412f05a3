package com.syverel.rbox;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;

public class rboxapp extends B4AClass.ImplB4AClass implements BA.SubDelegator{


// Trims the track cache: tracks off the schedule go first, and all tracks go when free space is very low.
public static class ResumableSub_CacheCleaning extends BA.ResumableSub {
    public ResumableSub_CacheCleaning(com.syverel.rbox.rboxapp parent) {
        this.parent = parent;
    }
    com.syverel.rbox.rboxapp parent;
    String subName = "";
    long now = 0L;
    long freeSpace = 0L;
    Map scheduleSet = null;
    int numberOfEvents = 0;
    int event = 0;
    int entry = 0;
    int numberOfEntries = 0;
    String fileName = "";
    List toDelete = null;
    BA.IterableList cacheKeys;
    int cacheKeysIndex;
    int cacheKeysLen;
    String key = "";
    int extraFilesCount = 0;
    int deleted = 0;
    int i = 0;
    String name = "";
    BA.IterableList toDeleteItems;
    int toDeleteIndex;
    int toDeleteLen;
    int deletedUnscheduled = 0;
    List allKeys = null;
    BA.IterableList allCacheKeys;
    int allCacheKeysIndex;
    int allCacheKeysLen;
    String key2 = "";
    BA.IterableList allKeysItems;
    int allKeysIndex;
    int allKeysLen;
    int deletedAll = 0;
    int eventStep;
    int eventLimit;

    @Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        try {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
subName = "CacheCleaning";
// Stays true until the run ends, on both the early exit and the full path.
parent._cleaning = true;
now = parent.__c.DateTime.getNow();
freeSpace = parent._getfreespacemb();
parent._cachesize = parent._cachemap.getSize();
parent._tracelog(subName,"In cache "+BA.NumberToString(parent._cachesize)+" tracks");
parent._tracelog(subName,"Free space "+BA.NumberToString(freeSpace)+" MB");
if (true) break;

case 1:
// nothing to do while the cache is small enough and there is enough space
this.state = 4;
// Cleaning runs when the cache holds more than 5000 tracks or free space is under 1000 MB.
if (parent._cachesize<=5000 && freeSpace>=1000) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 4;
// The early exit clears the flag itself because it skips the final state that would otherwise
// clear it.
parent._cleaning = false;
return;

case 4:
this.state = 5;
scheduleSet = new Map();
scheduleSet.Initialize();
// A missing NumberOfEvents counts as zero events, which leaves the schedule empty and makes every
// cached track unscheduled.
numberOfEvents = (int)(Double.parseDouble(parent._scheduleini._getvalue("SCHEDULE","NumberOfEvents",BA.NumberToString(0))));
event = 0;
entry = 0;
if (true) break;

case 5:
// for each scheduled event
this.state = 12;
eventStep = 1;
eventLimit = numberOfEvents;
event = (int) (1) ;
this.state = 85;
if (true) break;

case 7:
this.state = 8;
numberOfEntries = (int)(Double.parseDouble(parent._scheduleini._getvalue("EVENT_"+BA.NumberToString(event),"NumberOfEntries",BA.NumberToString(0))));
if (true) break;

case 8:
// for each entry of the event
this.state = 11;
entryStep = 1;
entryLimit = numberOfEntries;
entry = (int) (1) ;
this.state = 87;
if (true) break;

case 10:
this.state = 88;
// A missing CatalogID entry yields "0", which is then treated as a scheduled name.
fileName = parent._scheduleini._getvalue("EVENT_"+BA.NumberToString(event),"CatalogID"+BA.NumberToString(entry),BA.NumberToString(0));
// scheduleSet works as a set of file names, so a track listed in several events is stored once.
scheduleSet.Put((Object)(fileName),(Object)(parent.__c.True));
 if (true) break;

case 11:
this.state = 86;
if (true) break;

case 12:
this.state = 13;
parent._tracelog(subName,"In schedule: "+BA.NumberToString(scheduleSet.getSize())+" tracks");
toDelete = new List();
toDelete.Initialize();
key = "";
if (true) break;

case 13:
// collect cached tracks that are not on the schedule
this.state = 22;
cacheKeys = parent._cachemap.Keys();
cacheKeysIndex = 0;
cacheKeysLen = cacheKeys.getSize();
this.state = 89;
if (true) break;

case 15:
this.state = 16;
 if (true) break;

case 16:
this.state = 21;
if (scheduleSet.ContainsKey((Object)(key))==parent.__c.False) { 
this.state = 18;
}if (true) break;

case 18:
this.state = 21;
toDelete.Add((Object)(key));
 if (true) break;

case 21:
this.state = 90;
 if (true) break;

case 22:
this.state = 41;
if (parent._cachesize>5000 && toDelete.getSize()>0) { 
this.state = 24;
}if (true) break;

case 24:
this.state = 25;
// Sleep(0) yields once before the deletion loop; execution resumes in state 91, which logs and
// sets up the counters.
parent.__c.Sleep(parent.getActivityBA(),this,0);
this.state = 91;
return;

case 25:
// delete unscheduled tracks until the cache is back to 5000
this.state = 37;
extraStep = 1;
// The bound is inclusive and capped by both counts. With 5200 cached tracks and 300 unscheduled,
// extraFilesCount is 200 and indices 0..199 are deleted. With only 150 unscheduled, all 150 are
// deleted and the cache stays above 5000.
extraLimit = (int) (parent.__c.Min(toDelete.getSize()-1,extraFilesCount-1));
i = (int) (0) ;
this.state = 92;
if (true) break;

case 27:
this.state = 28;
name = BA.ObjectToString(toDelete.Get(i));
if (true) break;

case 28:
this.state = 33;
this.catchState = 32;
this.state = 30;
if (true) break;

case 30:
this.state = 33;
this.catchState = 32;
parent.__c.File.Delete(parent._cachedir,name);
 if (true) break;

case 32:
this.state = 33;
this.catchState = 0;
parent._tracelog(subName,"WARNING! "+parent.__c.LastException(parent.getActivityBA()).getMessage());
 if (true) break;

case 33:
this.state = 36;
this.catchState = 0;
// A track counts as deleted only when its file is gone afterwards. A failed delete keeps the map
// entry, and a file that was already missing is still dropped from the map.
if (parent.__c.Not(parent.__c.File.Exists(parent._cachedir,name))) { 
this.state = 35;
}if (true) break;

case 35:
this.state = 36;
parent._removefromcachemap(name);
deleted = (int) (deleted+1);
 if (true) break;

case 36:
this.state = 93;
 if (true) break;

case 37:
this.state = 40;
if (deleted>0) { 
this.state = 39;
}if (true) break;

case 39:
this.state = 40;
parent._cachesize = parent._cachemap.getSize();
// Free space is measured again only when something was deleted; otherwise the first reading
// decides the later passes.
freeSpace = parent._getfreespacemb();
parent._tracelog(subName,"Deleted "+BA.NumberToString(deleted)+" tracks");
parent._tracelog(subName,"In cache "+BA.NumberToString(parent._cachesize)+" tracks");
parent._tracelog(subName,"Free space "+BA.NumberToString(freeSpace)+" MB");
 if (true) break;

case 40:
this.state = 41;
 if (true) break;

case 41:
// low on space: delete every unscheduled track
this.state = 64;
if (freeSpace>=0 && freeSpace<1000 && toDelete.getSize()>0) { 
this.state = 43;
}if (true) break;

case 43:
this.state = 44;
parent._tracelog(subName,"Deleting files that are not on the schedule");
deletedUnscheduled = (int) (0);
if (true) break;

case 44:
this.state = 60;
toDeleteItems = toDelete;
toDeleteIndex = 0;
toDeleteLen = toDeleteItems.getSize();
this.state = 94;
if (true) break;

case 46:
this.state = 47;
 if (true) break;

case 47:
this.state = 59;
// Tracks removed by the over-5000 pass stay in toDelete, so this check skips them instead of
// deleting and counting them twice.
if (parent._cachemap.ContainsKey((Object)(name))) { 
this.state = 49;
}if (true) break;

case 49:
this.state = 50;
if (true) break;

case 50:
this.state = 55;
this.catchState = 54;
this.state = 52;
if (true) break;

case 52:
this.state = 55;
this.catchState = 54;
parent.__c.File.Delete(parent._cachedir,name);
 if (true) break;

case 54:
this.state = 55;
this.catchState = 0;
parent._tracelog(subName,"WARNING! "+parent.__c.LastException(parent.getActivityBA()).getMessage());
 if (true) break;

case 55:
this.state = 58;
this.catchState = 0;
if (parent.__c.Not(parent.__c.File.Exists(parent._cachedir,name))) { 
this.state = 57;
}if (true) break;

case 57:
this.state = 58;
parent._removefromcachemap(name);
deletedUnscheduled = (int) (deletedUnscheduled+1);
 if (true) break;

case 58:
this.state = 59;
 if (true) break;

case 59:
this.state = 95;
 if (true) break;

case 60:
this.state = 63;
if (deletedUnscheduled>0) { 
this.state = 62;
}if (true) break;

case 62:
this.state = 63;
parent._cachesize = parent._cachemap.getSize();
freeSpace = parent._getfreespacemb();
parent._tracelog(subName,"Deleted "+BA.NumberToString(deletedUnscheduled)+" tracks");
parent._tracelog(subName,"In cache "+BA.NumberToString(parent._cachesize)+" tracks");
parent._tracelog(subName,"Free space "+BA.NumberToString(freeSpace)+" MB");
 if (true) break;

case 63:
this.state = 64;
 if (true) break;

case 64:
// very low on space: delete every cached track
this.state = 84;
// This pass also removes scheduled tracks. It uses cacheSize as refreshed by the earlier passes,
// and a negative free-space value skips it just like the 1000 MB pass.
if (freeSpace>=0 && freeSpace<500 && parent._cachesize>0) { 
this.state = 66;
}if (true) break;

case 66:
this.state = 67;
parent._tracelog(subName,"Deleting all files");
// removeFromCacheMap shrinks cacheMap, so every key is copied into allKeys before any deletion and
// the map is never walked while entries are removed.
allKeys = new List();
allKeys.Initialize();
key2 = "";
if (true) break;

case 67:
this.state = 70;
allCacheKeys = parent._cachemap.Keys();
allCacheKeysIndex = 0;
allCacheKeysLen = allCacheKeys.getSize();
this.state = 96;
if (true) break;

case 69:
this.state = 97;
allKeys.Add((Object)(key2));
 if (true) break;

case 70:
this.state = 71;
deletedAll = (int) (0);
if (true) break;

case 71:
this.state = 83;
allKeysItems = allKeys;
allKeysIndex = 0;
allKeysLen = allKeysItems.getSize();
this.state = 98;
if (true) break;

case 73:
this.state = 74;
 if (true) break;

case 74:
this.state = 79;
this.catchState = 78;
this.state = 76;
if (true) break;

case 76:
this.state = 79;
this.catchState = 78;
parent.__c.File.Delete(parent._cachedir,name);
 if (true) break;

case 78:
this.state = 79;
this.catchState = 0;
parent._tracelog(subName,"WARNING! "+parent.__c.LastException(parent.getActivityBA()).getMessage());
 if (true) break;

case 79:
this.state = 82;
this.catchState = 0;
if (parent.__c.Not(parent.__c.File.Exists(parent._cachedir,name))) { 
this.state = 81;
}if (true) break;

case 81:
this.state = 82;
parent._removefromcachemap(name);
deletedAll = (int) (deletedAll+1);
 if (true) break;

case 82:
this.state = 99;
 if (true) break;

case 83:
this.state = 84;
parent._cachesize = parent._cachemap.getSize();
freeSpace = parent._getfreespacemb();
parent._tracelog(subName,"Deleted "+BA.NumberToString(deletedAll)+" tracks");
parent._tracelog(subName,"In cache "+BA.NumberToString(parent._cachesize)+" tracks");
parent._tracelog(subName,"Free space "+BA.NumberToString(freeSpace)+" MB");
 if (true) break;

case 84:
this.state = -1;
// Elapsed time in milliseconds since the run started.
parent._tracelog(subName,"Done in "+BA.NumberToString((parent.__c.DateTime.getNow()-now))+" ms");
parent._cleaning = false;
if (true) break;

case 85:
this.state = 12;
// Events are numbered from 1 to NumberOfEvents inclusive; with zero events the body never runs.
if ((eventStep > 0 && event <= eventLimit) || (eventStep < 0 && event >= eventLimit)) {
this.state = 7;
}if (true) break;

case 86:
this.state = 85;
event = event + eventStep;
if (true) break;

case 87:
this.state = 11;
if ((entryStep > 0 && entry <= entryLimit) || (entryStep < 0 && entry >= entryLimit)) {
this.state = 10;
}if (true) break;

case 88:
this.state = 87;
entry = entry + entryStep;
if (true) break;

case 89:
this.state = 22;
if (cacheKeysIndex < cacheKeysLen) {
this.state = 15;
key = BA.ObjectToString(cacheKeys.Get(cacheKeysIndex));
}if (true) break;

case 90:
this.state = 89;
cacheKeysIndex++;
if (true) break;

case 91:
this.state = 25;
parent._tracelog(subName,"Deleting extra files");
// Number of tracks above the 5000 limit; always positive here because this path requires cacheSize
// above 5000.
extraFilesCount = (int) (parent._cachesize-5000);
deleted = 0;
i = 0;
if (true) break;

case 92:
this.state = 37;
if ((extraStep > 0 && i <= extraLimit) || (extraStep < 0 && i >= extraLimit)) {
this.state = 27;
}if (true) break;

case 93:
this.state = 92;
i = i + extraStep;
if (true) break;

case 94:
this.state = 60;
if (toDeleteIndex < toDeleteLen) {
this.state = 46;
name = BA.ObjectToString(toDeleteItems.Get(toDeleteIndex));
}if (true) break;

case 95:
this.state = 94;
toDeleteIndex++;
if (true) break;

case 96:
this.state = 70;
if (allCacheKeysIndex < allCacheKeysLen) {
this.state = 69;
key2 = BA.ObjectToString(allCacheKeys.Get(allCacheKeysIndex));
}if (true) break;

case 97:
this.state = 96;
allCacheKeysIndex++;
if (true) break;

case 98:
this.state = 83;
if (allKeysIndex < allKeysLen) {
this.state = 73;
name = BA.ObjectToString(allKeysItems.Get(allKeysIndex));
}if (true) break;

case 99:
this.state = 98;
allKeysIndex++;
if (true) break;
            }
        }
        catch (Exception e) {
            // a failed delete resumes at the matching catch state
            if (catchState == 0)
                throw e;
            // Only the delete steps set a catch state. The exception is stored so the warning log
            // can read LastException, and the loop continues at that state.
            state = catchState;
            ba.setLastException(e);
        }
    }
    }
   int entryStep;
   int entryLimit;
   int extraStep;
   int extraLimit;
}
/**
 * Clears the music and ads directories, then rebuilds cacheMap, one step after another. Every step
 * runs even when an earlier one failed, and the result is true only if all three report success.
 */
public static class ResumableSub_CacheClear extends BA.ResumableSub {
    public ResumableSub_CacheClear(com.syverel.rbox.rboxapp parent) {
        this.parent = parent;
    }
    com.syverel.rbox.rboxapp parent;
    String subName = "";
    boolean musicOk = false;
    boolean adsOk = false;
    boolean rebuildOk = false;

    @Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
parent.__c.ReturnFromResumableSub(this,null);
return;

case 0:
this.state = -1;
subName = "CacheClear";
parent._tracelog(subName,"Clear cache...");
parent.__c.WaitFor("complete", ba, this, (Object)(parent._cleardirasync(parent._cachedir)));
this.state = 1;
return;
case 1:
this.state = -1;
musicOk = (Boolean) result[0];
parent.__c.WaitFor("complete", ba, this, (Object)(parent._cleardirasync(parent._adsdir)));
this.state = 2;
return;
case 2:
this.state = -1;
adsOk = (Boolean) result[0];
parent.__c.WaitFor("complete", ba, this, (Object)(parent._rebuildcachemapasync()));
this.state = 3;
return;
case 3:
this.state = -1;
rebuildOk = (Boolean) result[0];
// cacheSize follows the rebuilt map so the next cleaning run starts from the actual count.
parent._cachesize = parent._cachemap.getSize();
parent._tracelog(subName,"Cache cleared (okMusic="+parent.__c.SmartStringFormatter("",(Object)(musicOk))+", okAds="+parent.__c.SmartStringFormatter("",(Object)(adsOk))+", okRebuild="+parent.__c.SmartStringFormatter("",(Object)(rebuildOk))+")");
parent.__c.ReturnFromResumableSub(this,(Object)((musicOk && adsOk && rebuildOk)));
return;

            }
        }
    }
}
// Starts RebuildCacheMapAsync. Callers Wait For "complete" on the returned wrapper; result[0] is True
// when cacheMap was rebuilt from the music folder, False when the folder could not be listed.
public Common.ResumableSubWrapper  _rebuildcachemapasync() throws Exception{
ResumableSub_RebuildCacheMapAsync rsub = new ResumableSub_RebuildCacheMapAsync(this);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
}
