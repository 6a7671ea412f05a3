package com.syverel.rbox;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;

public class rboxapp extends B4AClass.ImplB4AClass implements BA.SubDelegator
{


    public static class ResumableSub_CreateMusicDownloadList extends BA.ResumableSub {
        public ResumableSub_CreateMusicDownloadList(com.syverel.rbox.rboxapp parent) {
            this.parent = parent;
        }
        com.syverel.rbox.rboxapp parent;
        BA.IterableList trackGroup;
        int trackIndex;
        int trackGroupLength;
        int eventLimit;
        int eventStep;

        String _subname = "";
        int _scheduleid = 0;
        int _numberofevents = 0;
        int _currentevent = 0;
        anywheresoftware.b4a.objects.collections.Map _seen = null;
        int _i = 0;
        int _eventindex = 0;
        int _numberofentries = 0;
        int _nextplayindex = 0;
        long _eventlengthms = 0L;
        long _eventremainingtime = 0L;
        long _startticks = 0L;
        long _endticks = 0L;
        long _needms = 0L;
        anywheresoftware.b4a.objects.collections.List _raw = null;
        com.syverel.rbox.rboxapp._trackdata _td = null;

        @Override
        public void resume(BA ba, Object[] result) throws Exception{
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        state = 1;
                        this._subname = "CreateMusicDownloadList";
                        parent._tracelog(this._subname,"Create MusicDownloadList");
                    case 1:
                        state = 6;
                        // With an empty schedule there is nothing to collect, so the routine
                        // returns before reading any events.
                        if (parent._scheduleini._hasentries()==Common.False) {
                            state = 3;
                        }
                        break;
                    case 3:
                        state = 6;
                        return;
                    case 6:
                        state = 7;
                        // Values are parsed as doubles and then truncated, so stored numbers such
                        // as "3.0" are accepted. A missing key reads as 0.
                        this._scheduleid = (int)(Double.parseDouble(parent._scheduleini._getvalue("SCHEDULE","ID",BA.NumberToString(0))));
                        this._numberofevents = (int)(Double.parseDouble(parent._scheduleini._getvalue("SCHEDULE","NumberOfEvents",BA.NumberToString(0))));
                        parent._tracelog(_subname, "ScheduleID="+BA.NumberToString(_scheduleid)+". NumberOfEvents="+BA.NumberToString(_numberofevents));
                        this._currentevent = parent._currenteventindex();
                        parent._tracelog(_subname, "ScheduleID="+BA.NumberToString(_scheduleid)+". CurrentEvent="+BA.NumberToString(_currentevent));
                        this._seen = new anywheresoftware.b4a.objects.collections.Map();
                        this._seen.Initialize();
                        // Loop over all events, starting at the current one and wrapping around
                        state = 52;
                        this.eventStep = 1;
                        // The loop visits each event exactly once. When NumberOfEvents is 0 the
                        // limit falls below the start, so the body never runs and the modulo below
                        // is never reached with a zero divisor.
                        this.eventLimit = _currentevent+_numberofevents-1;
                        this._i = _currentevent;
                        state = 53;
                        if (true) break;
                    case 9:
                        state = 10;
                        if (true) break;
                    case 10:
                        state = 13;
                        // Yield every fourth event
                        if ((_i-_currentevent) % 4==0) {
                            state = 12;
                        }
                        break;
                    case 12:
                        state = 13;
                        Common.Sleep(parent.getActivityBA(),this,0);
                        // Resuming jumps straight to the event body, so the yield check is not
                        // repeated for the same event.
                        this.state = 55;
                        return;
                    case 13:
                        state = 14;
                        // Maps the running counter back to a 1-based event number, so the walk
                        // wraps past the last event. With 5 events and current event 4, i runs
                        // 4..8 and yields events 4, 5, 1, 2, 3. This assumes the current event
                        // index lies in 1..NumberOfEvents.
                        this._eventindex = (_i-1) % _numberofevents+1;
                        this._numberofentries = (int)(Double.parseDouble(parent._scheduleini._getvalue("EVENT_"+BA.NumberToString(_eventindex),"NumberOfEntries",BA.NumberToString(0))));
                    case 14:
                        state = 19;
                        // Events without entries contribute nothing and move straight to the next
                        // event.
                        if (_numberofentries<=0) {
                            state = 16;
                        }
                        break;
                    case 16:
                        state = 19;
                        state = 54;
                        if (true) break;
                    case 19:
                        state = 20;
                        // Track selection starts just after the last recorded play position for
                        // this schedule and event.
                        this._nextplayindex = parent._getplayindex(_scheduleid,_eventindex)+1;
                        // Length is stored in minutes. For example, 30 becomes 1,800,000 ms.
                        this._eventlengthms = (long)(Double.parseDouble(parent._scheduleini._getvalue("EVENT_"+BA.NumberToString(_eventindex),"Length",BA.NumberToString(0)))*60*1000);
                        this._eventremainingtime = 0;
                    case 20:
                        state = 25;
                        if (_eventindex==_currentevent) {
                            state = 22;
                        }
                        else {
                            state = 24;
                        }
                        break;
                    case 22:
                        state = 25;
                        this._startticks = DateTime.TimeParse(parent._scheduleini._getvalue("EVENT_"+BA.NumberToString(_eventindex),"StartTime","00:00:00"));
                        this._endticks = _startticks+_eventlengthms;
                        // Only the event playing now is trimmed to the time left until its end. An
                        // event that has already ended gives 0 rather than a negative length.
                        this._eventremainingtime = (long)(anywheresoftware.b4a.keywords.Common.Max((double)(0),_endticks-parent._clientdatetime));
                        if (true) break;
                    case 24:
                        state = 25;
                        this._eventremainingtime = _eventlengthms;
                        if (true) break;
                    case 25:
                        state = 26;
                        // The request is capped at _event_download_max_length minutes. For
                        // example, a 90-minute remaining time with a limit of 60 gives 3,600,000
                        // ms.
                        this._needms = (long)(anywheresoftware.b4a.keywords.Common.Min((double)(_eventremainingtime),parent._event_download_max_length*60000L));
                        this._raw = new anywheresoftware.b4a.objects.collections.List();
                        _raw = parent._gettracksfromevent(parent._scheduleini,_eventindex,_nextplayindex,0,_needms,Common.True);
                    case 26:
                        state = 31;
                        // An event that yields no tracks, or an uninitialized list, is skipped.
                        if (_raw.IsInitialized()==Common.False || _raw.getSize()==0) {
                            state = 28;
                        }
                        break;
                    case 28:
                        state = 31;
                        state = 54;
                        if (true) break;
                    case 31:
                        state = 32;
                        this.trackGroup = _raw;
                        this.trackIndex = 0;
                        this.trackGroupLength = trackGroup.getSize();
                        state = 56;
                        if (true) break;

                    case 34:
                        state = 35;
                        if (true) break;
                    case 35:
                        state = 40;
                        // Uninitialized entries and entries without a file name are skipped
                        // without being marked as seen.
                        if (_td.IsInitialized==Common.False || _td.FileName.equals("")) {
                            state = 37;
                        }
                        break;
                    case 37:
                        state = 40;
                        state = 57;
                        if (true) break;
                    case 40:
                        state = 41;
                        if (true) break;
                    case 41:
                        state = 46;
                        // A file name is taken only once per run, across all events, even if it
                        // appears in several.
                        if (_seen.ContainsKey((Object)(_td.FileName))) {
                            state = 43;
                        }
                        break;
                    case 43:
                        state = 46;
                        state = 57;
                        if (true) break;
                    case 46:
                        state = 47;
                        // The name is marked as seen before the cache check. A cached file
                        // therefore also suppresses later repeats of itself.
                        _seen.Put((Object)(_td.FileName),(Object)(Common.True));
                    case 47:
                        state = 50;
                        // Only add tracks that are not already cached
                        if (parent._cachemap.IsInitialized()==Common.False || !parent._cachemap.ContainsKey((Object)(_td.FileName))) {
                            state = 49;
                        }
                        break;
                    case 49:
                        state = 50;
                        // Tracks are appended. This routine does not clear downloadList first.
                        parent._downloadlist.Add((Object)(_td));
                    case 50:
                        state = 57;
                        if (true) break;
                    case 51:
                        state = 54;
                        break;
                    case 52:
                        state = -1;
                        break;
                    case 53:
                        state = 52;
                        if (eventStep > 0 && _i <= eventLimit || eventStep < 0 && _i >= eventLimit) {
                            state = 9;
                        }
                        if (true) break;
                    case 54:
                        state = 53;
                        _i = _i + eventStep;
                        if (true) continue;
                    case 55:
                        state = 13;
                        if (true) continue;
                    case 56:
                        state = 51;
                        if (this.trackIndex < this.trackGroupLength) {
                            state = 34;
                            _td = (com.syverel.rbox.rboxapp._trackdata)(trackGroup.Get(trackIndex));
                        }
                        break;

                    case 57:
                        state = 56;
                        this.trackIndex = this.trackIndex + 1 ;
                        if (true) break;
                }
            }
        }
    }



    // Appends the tracks of the music schedule that are not cached yet to downloadList, starting with
    // the current event.
    public void _createmusicdownloadlist() throws Exception{
        new ResumableSub_CreateMusicDownloadList(this).resume(ba, null);
    }
}
