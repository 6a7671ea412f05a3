package com.syverel.rbox;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.collections.List;

import b4a.example.dateutils;

/**
 * Player controller that keeps its own app time (device time plus a stored delta) and drives
 * playback, ads, updates and reboot from a main timer tick.
 */
public class rboxapp extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    // Queues the ads of the ads schedule that are due in the coming minute. MainTimer_Tick calls it
    // at second 45, so the queue is filled when that minute starts. Each [AD_n] section lists its
    // play times (app time) as NumberOfTimes and Time1..TimeN, "HH:mm" or "HH:mm:ss".
    public String _scanads() throws Exception {
        String _subname = "ScanAds";
        if (!_cacheini._hasentries()) {
            return "";
        }
        long _due = _clientdatetime + DateTime.TicksPerMinute;
        int _hour = DateTime.GetHour(_due);
        int _minute = DateTime.GetMinute(_due);
        int _numberofads = (int) Double.parseDouble(_cacheini._getvalue("ADS", "NumberOfAds", BA.NumberToString(0)));
        for (int _i = 1; _i <= _numberofads; _i++) {
            String _section = "AD_" + BA.NumberToString(_i);
            int _numberoftimes = (int) Double.parseDouble(_cacheini._getvalue(_section, "NumberOfTimes", BA.NumberToString(0)));
            for (int _n = 1; _n <= _numberoftimes; _n++) {
                String[] _parts = anywheresoftware.b4a.keywords.Regex.Split(":", _cacheini._getvalue(_section, "Time" + BA.NumberToString(_n), ""));
                if (_parts.length < 2) {
                    continue;
                }
                try {
                    if ((int) Double.parseDouble(_parts[0].trim()) != _hour || (int) Double.parseDouble(_parts[1].trim()) != _minute) {
                        continue;
                    }
                } catch (Exception e) {
                    ba.setLastException(e);
                    _tracelog(_subname, "WARNING! Invalid time of " + _section + ": " + Common.LastException(getActivityBA()).getMessage());
                    continue;
                }
                // The ad is built as in CreateAdsDownloadList: the local file is named by the
                // catalog ID in the ads folder, and the URL serves it when no file is there.
                _trackdata _track = new _trackdata();
                _track.Initialize();
                _track.CatalogID = (int) Double.parseDouble(_cacheini._getvalue(_section, "ID", BA.NumberToString(0)));
                _track.Url = "https://" + _host + _cacheini._getvalue(_section, "File", "");
                _track.Dir = _adsdir;
                _track.Gain = Double.parseDouble(_cacheini._getvalue(_section, "Gain", BA.NumberToString(-3)));
                _track.PlayType = (_cacheini._getvalue(_section, "Interruptor", BA.NumberToString(0)).equals(BA.NumberToString(1))) ? _play_type_iad : _play_type_ad;
                _track.FileName = "" + BA.NumberToString(_track.CatalogID);
                // An ad appears once per minute, even when it lists that minute twice.
                if (_istrackqueued(_track.CatalogID, _adqueue)) {
                    _tracelog(_subname, "Ad " + BA.NumberToString(_track.CatalogID) + " is already queued");
                    break;
                }
                // Offline, only an ad with a downloaded file can play.
                if (_connected && !Common.File.Exists(_adsdir, _track.FileName)) {
                    _tracelog(_subname, "WARNING! Ad " + BA.NumberToString(_track.CatalogID) + " is not downloaded. Offline, it is skipped");
                    break;
                }
                _adqueue.Add((Object) (_track));
                _tracelog(_subname, "Ad " + BA.NumberToString(_track.CatalogID) + " queued for the minute of " + DateTime.Time(_due));
                break;
            }
        }
        return "";
    }

    /**
     * Each case in this loop walks backwards from the last index down to 0, so RemoveAt never
     * shifts an entry that has not been visited yet. With ads at indices 0..2, removing index 2
     * and then index 1 leaves index 0 untouched.
     */

    // Main timer tick: watches for clock jumps, subscription expiry, the ad queue
    // and offline time, and starts or stops playback.
    public static class ResumableSub_MainTimer_Tick extends BA.ResumableSub {
        public ResumableSub_MainTimer_Tick(com.syverel.rbox.rboxapp parent) {
            this.parent = parent;
        }
        com.syverel.rbox.rboxapp parent;
        int loopLimit;
        int loopStep;
        String _subname = "";
        int _second = 0;
        long _diff = 0L;
        rboxapp._trackdata _track = null;
        int _i = 0;

        @Override
        public void resume(BA ba, Object[] result) throws Exception {

            // Each case sets the next state before it does its work. A plain return ends the tick.
            // After Sleep the return leaves state at 116, so the resume continues there.
            while (true) {
                switch (state) {
                    case -1:
                        return;

                    case 0:
                        _subname = "MainTimer_Tick";
                        // This is the second of the app time from the previous tick, read before
                        // clientDateTime is refreshed on the next line. The checks for second 45
                        // and second 0 use that older value.
                        _second = DateTime.GetSecond(parent._clientdatetime);
                        parent._clientdatetime = DateTime.getNow() + parent._deltadatetime;
                        // Seconds the device clock moved since the last tick
                        _diff = (long) (((DateTime.getNow() - parent._devicelastdatetime) / 1000.0));
                        state = 4;
                        if (parent._devicelastdatetime > 0 && Common.Abs(_diff) > 10) {
                            state = 3;}
                        if (true) break;

                    case 3:
                        // Device clock was adjusted: store the new delta between device and app time
                        state = 4;
                        parent._tracelog(_subname,"Device time changed from "+parent._dateutils._tickstostring(parent.getActivityBA(),parent._devicelastdatetime)+" to "+parent._dateutils._tickstostring(parent.getActivityBA(),DateTime.getNow())+" UTC");
                        // The recomputed delta is persisted so it survives a restart.
                        // clientDateTime and the countdown are then rebuilt from it.
                        parent._deltadatetime = parent._clientdatetime-DateTime.getNow();
                        parent._settingsstore._putencrypted("DeltaDateTime",parent._deltadatetime,parent._storetag);
                        parent._clientdatetime = DateTime.getNow()+parent._deltadatetime;
                        parent._countdownmillis = parent._checkcountdown();
                        if (true) break;

                    case 4:
                        parent._devicelastdatetime = DateTime.getNow();
                        // Seconds the app time moved since the last tick
                        _diff = (long) (((parent._clientdatetime-parent._devicedatetime)/1000.0));
                        state = 8;
                        if (parent._devicedatetime > 0 && Common.Abs(_diff) > 10) {
                            state = 7;}
                        if (true) break;

                    case 7:
                        state = 8;
                        parent._tracelog(_subname,"App time changed from "+parent._dateutils._tickstostring(parent.getActivityBA(),parent._devicedatetime)+" to "+parent._dateutils._tickstostring(parent.getActivityBA(),parent._clientdatetime));
                        parent._deltadatetime = parent._clientdatetime-DateTime.getNow();
                        parent._settingsstore._putencrypted("DeltaDateTime",parent._deltadatetime,parent._storetag);
                        parent._clientdatetime = DateTime.getNow()+parent._deltadatetime;
                        parent._countdownmillis = parent._checkcountdown();
                        if (true) break;

                    case 8:
                        state = 9;
                        parent._devicedatetime = parent._clientdatetime;
                        if (true) break;

                    case 9:
                        // A downloaded update is applied once playback has stopped
                        state = 16;
                        if (parent._updatestate == parent._update_downloaded) {
                            state = 11;}
                        if (true) break;

                    case 11:
                        state = 12;
                        break;

                    case 12:
                        state = 15;
                        if (parent._stopped()) {
                            state = 14;}
                        if (true) break;

                    // Runs only while playback is already stopped. After the 3-second Sleep,
                    // update() runs and the tick ends. The ad, countdown, offline and playback
                    // steps are skipped for that tick. If playback is not stopped, the update
                    // waits for a later tick.
                    case 14:
                        state = 15;
                        parent._stopplayback();
                        Common.Sleep(parent.getActivityBA(),this,3000);
                        state = 116;
                        return;
                    case 116:
                        state = 15;
                        parent._update();
                        return;

                    case 15:
                        state = 16;
                        if (true) break;

                    case 16:
                        state = 80;
                        // A tick that misses second 45 or second 0 skips that minute's work. The
                        // ad scan needs the state to be on. The minute branch runs in any state.
                        if (parent._state==parent._state_on && _second==45) {
                            state = 18;
                        }
                        else if (_second==0) {
                            state = 34;
                        }
                        if (true) break;

                    case 18:
                        state = 19;
                        parent._scanads();
                        if (true) break;

                    case 19:
                        state = 32;
                        if (parent._adqueue.getSize()>0) {
                            state = 21;
                        }
                        if (true) break;

                    case 21:
                        state = 22;
                        if (true) break;

                    case 22:
                        state = 31;
                        // Only the queue head is examined, and a clone is read, so the queued
                        // entry itself is not changed. An IAd is fetched unless one is already
                        // current. Any other ad only starts when playback is stopped.
                        _track = (rboxapp._trackdata) (parent._cloneobject(parent._adqueue.Get((int) (0))));
                        if (_track.PlayType==parent._play_type_iad) {
                            state = 24;
                        }
                        else if (parent._stopped()) {
                            state = 30;
                        }
                        if (true) break;

                    case 24:
                        state = 25;
                        if (true) break;

                    case 25:
                        state = 28;
                        if (parent._playingtrack.PlayType!= parent._play_type_iad) {
                            state = 27;
                        }
                        if (true) break;

                    case 27:
                        state = 28;
                        parent._getnexttrack();
                        if (true) break;

                    case 28:
                        state = 31;
                        if (true) break;

                    case 30:
                        state = 31;
                        parent._getnexttrack();
                        if (true) break;

                    case 31:
                        state = 32;
                        if (true) break;

                    case 32:
                        state = 80;
                        if (true) break;

                    case 34:
                        state = 35;
                        break;

                    case 35:
                        // Reboot at the start of the configured hour
                        state = 38;
                        // The reboot fires during minute 0 of the hour held in rebootTime, checked
                        // against app time rather than device time.
                        if (DateTime.GetMinute(parent._clientdatetime)==0 && parent._rebootinterval==DateTime.GetHour(parent._clientdatetime)) {
                            state = 37;
                        }
                        if (true) break;

                    case 37:
                        state = 38;
                        parent._reboot();
                        if (true) break;

                    case 38:
                        state = 41;
                        // DateParse(Date(...)) is midnight of the current app day. Expiry
                        // therefore starts on the day after subscriptionEndDate. The check only
                        // runs while connected and not switched off.
                        if (parent._state!=parent._state_off && parent._connected && parent._subscriptionenddate<DateTime.DateParse(DateTime.Date(parent._clientdatetime))) {
                            state = 40;
                        }
                        if (true) break;

                    // The return ends the tick, so the countdown, offline bookkeeping and
                    // persisted times are skipped for that minute.
                    case 40:
                        // Subscription expired: stop and check again in 5 minutes
                        state = 41;
                        parent._stopplayback();
                        parent._schedulenextin((long) (5*60000));
                        parent._statusmessage = "Subscription expired "+DateTime.Date(parent._subscriptionenddate);
                        parent._tracelog(_subname,"WARNING! "+parent._statusmessage);
                        return;

                    case 41:
                        state = 42;
                        parent._countdownmillis = parent._checkcountdown();
                        if (true) break;

                    case 42:
                        // With a long countdown, queued ads are dropped
                        state = 53;
                        // Only entries of type _play_type_ad are removed. IAd entries stay queued
                        // regardless of the countdown. The 30000 limit means a countdown of
                        // exactly 30 s keeps the ads.
                        if (parent._countdownmillis>30000 && parent._adqueue.getSize()>0) {
                            state = 44;
                        }
                        if (true) break;

                    case 44:
                        state = 45;
                        break;

                    case 45:
                        state = 52;
                        loopStep = -1;
                        loopLimit = 0;
                        _i = (int) (parent._adqueue.getSize()-1) ;
                        state = 117;
                        break;

                    case 47:
                        state = 48;
                        break;

                    case 117:
                        state = 52;
                        if (loopStep > 0 && _i <= loopLimit || loopStep < 0 && _i >= loopLimit) {
                            state = 47;
                        }
                        if (true) break;

                    case 48:
                        state = 51;
                        _track = (rboxapp._trackdata) (parent._cloneobject(parent._adqueue.Get(_i)));
                        if (_track.PlayType==parent._play_type_ad) {
                            state = 50;
                        }
                        if (true) break;

                    case 50:
                        state = 51;
                        parent._adqueue.RemoveAt(_i);
                        parent._tracelog(_subname,"Ad "+BA.NumberToString(_track.CatalogID)+" removed from queue");
                        if (true) break;

                    case 51:
                        state = 118;
                        if (true) break;
                    case 118:
                        state = 117;
                        _i = (int) ((_i + loopStep));
                        if (true) break;

                    case 52:
                        state = 53;
                        if (true) break;

                    case 53:
                        // After an IAd, continue with the next music track if a player is active
                        state = 64;
                        if (parent._playingtrack.PlayType== parent._play_type_iad) {
                            state = 55;
                        }
                        if (true) break;

                    case 55:
                        state = 56;
                        if (true) break;

                    case 56:
                        state = 63;
                        if (parent._queuedtrack.PlayType== parent._play_type_music) {
                            state = 58;
                        }
                        if (true) break;

                    case 58:
                        state = 59;
                        break;

                    case 59:
                        state = 62;
                        if (parent._isanyplayeractive()) {
                            state = 61;
                        }
                        if (true) break;

                    case 61:
                        state = 62;
                        parent._playnext();
                        if (true) break;

                    case 62:
                        state = 63;
                        if (true) break;

                    case 63:
                        state = 64;
                        if (true) break;

                    case 64:
                        state = 79;
                        if (parent._connected) {
                            state = 66;
                        }
                        else {
                            state = 78;
                        }
                        if (true) break;

                    case 66:
                        // Add one minute of offline time and report it
                        parent._offlinetime = parent._offlinetime+1*60*1000;
                        if (parent._offlinetime>=DateTime.TicksPerDay) {
                            state = 69;
                        }
                        else if (parent._offlinetime>=DateTime.TicksPerHour) {
                            state = 71;
                        }
                        else if (parent._offlinetime>=DateTime.TicksPerMinute) {
                            state = 73;
                        }
                        else {
                            state = 75;
                        }
                        if (true) break;

                    case 69:
                        state = 76;
                        parent._tracelog(_subname,"The player is offline for more than "+BA.NumberToString((int)(parent._offlinetime/(double)DateTime.TicksPerDay))+" days");
                        if (true) break;

                    case 71:
                        state = 76;
                        parent._tracelog(_subname,"The player is offline for more than "+BA.NumberToString((int)(parent._offlinetime/(double)DateTime.TicksPerHour))+" hours");
                        if (true) break;

                    case 73:
                        state = 76;
                        parent._tracelog(_subname,"The player is offline for more than "+BA.NumberToString((int)(parent._offlinetime/(double)DateTime.TicksPerMinute))+" minutes");
                        if (true) break;

                    case 75:
                        state = 76;
                        parent._tracelog(_subname,"The player is offline");
                        if (true) break;

                    case 76:
                        state = 79;
                        if (true) break;

                    // Any tick that finds the player online resets the offline time to zero.
                    case 78:
                        state = 79;
                        parent._offlinetime = 0;
                        if (true) break;

                    // These values are written once per minute, at second 0, under the same
                    // storeTag as DeltaDateTime.
                    case 79:
                        state = 80;
                        parent._settingsstore._putencrypted("ClientDateTime",parent._clientdatetime,parent._storetag);
                        parent._settingsstore._putencrypted("DeviceDateTime",DateTime.getNow(),parent._storetag);
                        parent._settingsstore._putencrypted("OfflineTime",parent._offlinetime,parent._storetag);
                        if (true) break;

                    case 80:
                        state = 83;
                        if (parent._state!=parent._state_on) {
                            state = 82;
                        }
                        if (true) break;

                    // While the app is not on, the playback steps below never run. Time, ad and
                    // expiry handling above still run.
                    case 82:
                        state = 115;
                        return;
                    // The branches are tried in order. A running countdown wins. Otherwise an
                    // active but non-playing player moves to the next track, and only fully
                    // stopped playback fetches a new track.
                    case 83:
                        state = 115;
                        if (parent._countdownmillis>0) {
                            state = 85;
                        }
                        else if (Common.Not(parent._playing()) && parent._isanyplayeractive()) {
                            state = 112;
                        }
                        else if (parent._stopped()) {
                            state = 114;
                        }
                        if (true) break;

                    case 85:
                        state = 107;
                        parent._countdowntext = "Countdown "+DateTime.Time(parent._countdownmillis);
                        // Each tick removes 1000 ms, which assumes one tick per second. At second
                        // 0 the countdown is recomputed from getCountdownMillis, so drift lasts at
                        // most a minute. The text shows the value from before the decrement.
                        parent._countdownmillis = parent._countdownmillis-1000;
                        // During a countdown before music, stop all players and reset the tracks
                        if (parent._playing() && parent._queuedtrack.PlayType==parent._play_type_music) {
                            state = 88;
                        }
                        if (true) break;

                    case 88:
                        state = 89;
                        if (true) break;

                    case 89:
                        state = 94;
                        if (Common.Not(parent._mainplayer._isstopped())) {
                            state = 91;
                        }
                        if (true) break;

                    case 91:
                        state = 94;
                        parent._mainplayer._fadeandstop();
                        if (true) break;

                    case 94:
                        state = 95;
                        if (true) break;

                    case 95:
                        state = 100;
                        if (Common.Not(parent._adplayer._isstopped())) {
                            state = 97;
                        }
                        if (true) break;

                    case 97:
                        state = 100;
                        parent._adplayer._fadeandstop();
                        if (true) break;

                    case 100:
                        state = 101;
                        if (true) break;

                    case 101:
                        state = 106;
                        if (Common.Not(parent._iadplayer._isstopped())) {
                            state = 103;
                        }
                        if (true) break;

                    case 103:
                        state = 106;
                        parent._iadplayer._fadeandstop();
                        if (true) break;

                    // Clearing both tracks and the gain here means the next tick with no countdown
                    // and stopped players falls through to getNextTrack.
                    case 106:
                        state = 107;
                        parent._gain = 0.0;
                        parent._queuedtrack.Initialize();
                        parent._playingtrack.Initialize();
                        if (true) break;

                    case 107:
                        state = 110;
                        // The status is sent only when playerState changes to countdown, not on
                        // every second of the countdown.
                        if (parent._playerstatus!=parent._status_countdown) {
                            state = 109;
                        }
                        if (true) break;

                    case 109:
                        state = 110;
                        parent._playerstatus = parent._status_countdown;
                        parent._sendstatus();
                        if (true) break;

                    case 110:
                        state = 115;
                        if (true) break;

                    case 112:
                        state = 115;
                        parent._playnext();
                        if (true) break;

                    case 114:
                        state = 115;
                        parent._getnexttrack();
                        if (true) break;

                    case 115:
                        state = -1;
                        if (true) break;

                    default:
                        break;
                }
            }
        }
    }
}
