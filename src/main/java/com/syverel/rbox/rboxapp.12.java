package com.syverel.rbox;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.objects.collections.List;

public class rboxapp extends B4AClass.ImplB4AClass implements BA.SubDelegator {

    // Handles the end of playback on one of the players.
    public static class ResumableSub_Player_Ended extends BA.ResumableSub {
        String _subname = "";
        audioplayer _p = null;
        rboxapp parent;

        public ResumableSub_Player_Ended(rboxapp parent) {
            this.parent = parent;
        }

        /**
         * Each call runs states until it reaches -1 or a Sleep/WaitFor returns, and later resumes
         * from the saved state. The checks run in a fixed order: update, then stopped, paused and
         * playing.
         */
        @Override
        public void resume(BA ba, Object[] os) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        state = 1;
                        _subname = "Player_Ended";
                        _p = (audioplayer) Common.Sender(this.parent.getActivityBA());
                        this.parent._tracelog(_subname,
                                "Player " + BA.NumberToString(_p._pendingindex) + " "
                                + this.parent._playtypename(_p._getdata().PlayType) + " "
                                + BA.NumberToString(_p._getdata().CatalogID));
                        continue;
                    case 1:
                        state = 4;
                        // A downloaded update takes priority. The players are stopped, and after a
                        // 3000 ms pause the update is applied instead of the normal end-of-track
                        // handling.
                        if (this.parent._updatestate == this.parent._update_downloaded) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 4;
                        this.parent._stopplayback();
                        Common.Sleep(this.parent.getActivityBA(), this, 3000);
                        // Sleep resumes at state 42, so _applyupdate runs only after the 3-second
                        // wait.
                        state = 42;
                        return;
                    case 4:
                        // Stopped is tested before paused and playing. If none of the three holds,
                        // the sub ends without action.
                        state = 41;
                        if (this.parent._stopped()) {
                            state = 6;
                            continue;
                        }
                        if (this.parent._paused()) {
                            state = 38;
                            continue;
                        }
                        if (this.parent._playing()) {
                            state = 40;
                        }
                        continue;
                    case 6:
                        state = 7;
                        continue;
                    case 7:
                        state = 30;
                        // While a track is still loading, the players are left alone so the load
                        // is not interrupted. Only gain and the next track are reset.
                        if (this.parent._trackloading) {
                            state = 9;
                            continue;
                        }
                        state = 11;
                        continue;
                    case 9:
                        state = 30;
                        this.parent._tracelog(_subname, "Track loading continues...");
                        continue;
                    case 11:
                        state = 12;
                        this.parent._tracelog(_subname, "No track loading");
                        continue;
                    case 12:
                        state = 17;
                        // Each player is stopped only if it is not already stopped, one after
                        // another: main, then ad, then the second ad player.
                        if (!this.parent._mainplayer._isstopped()) {
                            state = 14;
                        }
                        continue;
                    case 14:
                        state = 17;
                        this.parent._mainplayer._stop();
                        continue;
                    case 17:
                        state = 18;
                        continue;
                    case 18:
                        state = 23;
                        if (!this.parent._adplayer._isstopped()) {
                            state = 20;
                        }
                        continue;
                    case 20:
                        state = 23;
                        this.parent._adplayer._stop();
                        continue;
                    case 23:
                        state = 24;
                        continue;
                    case 24:
                        state = 29;
                        if (!this.parent._iadplayer._isstopped()) {
                            state = 26;
                        }
                        continue;
                    case 26:
                        state = 29;
                        this.parent._iadplayer._stop();
                        continue;
                    case 29:
                        state = 30;
                        continue;
                    case 30:
                        state = 31;
                        // This reset runs on both stopped paths, loading or not, so no gain or
                        // next track carries over.
                        this.parent._gain = 0.0;
                        this.parent._queuedtrack.Initialize();
                        continue;
                    case 31:
                        state = 36;
                        // A positive countdown means playback is scheduled. For example, 90000 ms
                        // is logged through DateTime.Time as the start time. Zero or less logs a
                        // warning that nothing plays.
                        if (this.parent._countdownmillis > 0L) {
                            state = 33;
                            continue;
                        }
                        state = 35;
                        continue;
                    case 33:
                        state = 36;
                        this.parent._tracelog(_subname, "Starting in " + DateTime.Time(this.parent._countdownmillis));
                        continue;
                    case 35:
                        state = 36;
                        this.parent._tracelog(_subname, "WARNING! Nothing plays");
                        continue;
                    case 36:
                        state = 41;
                        continue;
                    case 38:
                        state = 41;
                        // When the state is paused, the next track is started.
                        this.parent._playnext();
                        continue;
                    case 40:
                        state = 41;
                        this.parent._tracelog(_subname, "The player is already playing");
                        continue;
                    case 41:
                        state = -1;
                        continue;
                    case 42:
                        state = 4;
                        this.parent._update();
                        return;
                    default:
                        continue;
                }
            }
        }
    }

    // Handles a player that has finished loading its track.
    public static class ResumableSub_Player_Ready extends BA.ResumableSub {
        String _subname = "";
        audioplayer _p = null;
        rboxapp parent;

        public ResumableSub_Player_Ready(rboxapp parent) {
            this.parent = parent;
        }

        @Override
        public void resume(BA ba, Object[] os) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        state = 1;
                        _subname = "Player_Ready";
                        _p = (audioplayer) Common.Sender(parent.getActivityBA());
                        // The load that Player_Loading marked is over.
                        parent._trackloading = false;
                        parent._tracelog(_subname,
                                "Player " + BA.NumberToString(_p._pendingindex) + " "
                                + parent._playtypename(_p._getdata().PlayType) + " "
                                + BA.NumberToString(_p._getdata().CatalogID));
                        continue;
                    case 1:
                        state = 4;
                        // If the app is off, the ready player is stopped and the sub ends, so it
                        // never starts playing.
                        if (parent._state == parent._state_off) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 4;
                        _p._stop();
                        return;
                    case 4:
                        state = 11;
                        // Ad hoc tracks always start at once. Any other track waits while a
                        // countdown is running (non-zero) or something is already playing.
                        if (parent._playingtrack.PlayType != parent._play_type_adhoc) {
                            if (parent._countdownmillis != 0L) {
                                continue;
                            }
                            if (parent._playing()) {
                                continue;
                            }
                        }
                        state = 6;
                        continue;
                    case 6:
                        state = 7;
                        continue;
                    case 7:
                        state = 10;
                        // A zero duration means it is not known yet. Sleep(0) yields once, then
                        // the duration is read from the current player at state 12 before
                        // _playnext.
                        if (parent._playingtrack.Duration == 0L) {
                            state = 9;
                        }
                        continue;
                    case 9:
                        state = 10;
                        Common.Sleep(parent.getActivityBA(), this, 0);
                        state = 12;
                        return;
                    case 10:
                        state = 11;
                        parent._playnext();
                        continue;
                    case 11:
                        state = -1;
                        continue;
                    case 12:
                        state = 10;
                        parent._playingtrack.Duration = parent._getactiveplayer()._getduration();
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    // Applies the settings received in cache mode and stores them.
    public static class ResumableSub_ProcessingCachingData extends BA.ResumableSub {
        String _subname = "";
        inidata _ini = null;
        String[] _dt = null;
        double _version = 0.0;
        int _v = 0;
        int _c = 0;
        boolean _ok = false;
        boolean _ge = false;
        rboxapp parent;
        String _data;

        /**
         * The string s is the INI-formatted cache data. Its values are read from the SAF section.
         */
        public ResumableSub_ProcessingCachingData(rboxapp parent, String s) {
            this.parent = parent;
            _data = s;
        }

        @Override
        public void resume(BA ba, Object[] os) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        state = 1;
                        _subname = "ProcessingCachingData";
                        this.parent._statusmessage = "Data processing...";
                        this.parent._tracelog(_subname, "Player in cache mode");
                        continue;
                    case 1:
                        state = 4;
                        // Only the first switch into cache mode clears the ad queue and stores
                        // SafMode. Later calls keep the queue.
                        if (!this.parent._cachemode) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 4;
                        this.parent._cachemode = true;
                        this.parent._adqueue.Clear();
                        this.parent._settingsstore._putencrypted("SafMode", true, this.parent._storetag);
                        continue;
                    case 4:
                        {
                            state = 5;
                            (_ini = new inidata())._initialize(ba, _data);
                            _dt = Regex.Split(" ",
                                    _ini._getvalue("SAF", "ClientDateTime", BA.NumberToString(0)));
                            // Date and time come from the space-separated ClientDateTime value,
                            // date first.
                            this.parent._clientdatetime = DateTime.DateTimeParse(_dt[0], _dt[1]);
                            // The delta is the client clock minus the device clock, in ms. For
                            // example, a client at 10:00:05 and a device at 10:00:00 give 5000.
                            this.parent._deltadatetime = this.parent._clientdatetime - DateTime.getNow();
                            this.parent._settingsstore._putencrypted("DeviceDateTime", DateTime.getNow(),
                                    this.parent._storetag);
                            this.parent._settingsstore._putencrypted("ClientDateTime",
                                    this.parent._clientdatetime, this.parent._storetag);
                            this.parent._settingsstore._putencrypted("DeltaDateTime",
                                    this.parent._deltadatetime, this.parent._storetag);
                            // Trace logging is on only when the value is exactly "1". A missing
                            // key means off.
                            this.parent._tracelogenabled = _ini._getvalue("SAF", "TraceLog",
                                    BA.NumberToString(0)).equals(BA.NumberToString(1));
                            this.parent._settingsstore._putencrypted("TraceLog",
                                    this.parent._tracelogenabled, this.parent._storetag);
                            // The value is parsed as a double and truncated, so "3.7" becomes 3. A
                            // missing key gives -1.
                            this.parent._rebootinterval = (int) Double.parseDouble(_ini._getvalue("SAF",
                                    "RebootTime", BA.NumberToString(-1)));
                            _version = Double.parseDouble(_ini._getvalue("SAF", "RBoxAndroidVersion",
                                    BA.NumberToString(this.parent._appversion)));
                            continue;
                        }
                    case 5:
                        state = 8;
                        // An update starts only when none is already in progress, the device has
                        // root, and the reported version is strictly newer. An equal or missing
                        // version never triggers one.
                        if (this.parent._updatestate == this.parent._update_none
                                && this.parent._hasroot && _version > this.parent._appversion) {
                            state = 7;
                        }
                        continue;
                    case 7:
                        state = 8;
                        this.parent._statusmessage = "Waiting for update...";
                        this.parent._tracelog(_subname,
                                "Detected a new " + BA.NumberToString(_version) + " version of the application");
                        this.parent._updatestate = this.parent._update_automatically;
                        this.parent._getupdate();
                        continue;
                    case 8:
                        state = 9;
                        this.parent._subscriptionenddate = DateTime.DateParse(_ini._getvalue("SAF",
                                "SubscriptionEndDate", "01/01/2023"));
                        this.parent._settingsstore._putencrypted("SubscriptionEndDate",
                                this.parent._subscriptionenddate, this.parent._storetag);
                        // A missing VolumeAds falls back to the current value, so nothing changes
                        // or gets stored.
                        _v = (int) Double.parseDouble(_ini._getvalue("SAF", "VolumeAds",
                                BA.NumberToString(this.parent._adsvolume)));
                        continue;
                    case 9:
                        state = 12;
                        // Volumes are written to the store only when they differ from the current
                        // value.
                        if (_v != this.parent._adsvolume) {
                            state = 11;
                        }
                        continue;
                    case 11:
                        state = 12;
                        this.parent._adsvolume = _v;
                        this.parent._settingsstore._putencrypted("VolumeAds",
                                this.parent._adsvolume, this.parent._storetag);
                        continue;
                    case 12:
                        state = 13;
                        _v = (int) Double.parseDouble(_ini._getvalue("SAF", "VolumeMusic",
                                BA.NumberToString(this.parent._musicvolume)));
                        continue;
                    case 13:
                        state = 16;
                        if (_v != this.parent._musicvolume) {
                            state = 15;
                        }
                        continue;
                    case 15:
                        state = 16;
                        this.parent._musicvolume = _v;
                        this.parent._settingsstore._putencrypted("VolumeMusic",
                                this.parent._musicvolume, this.parent._storetag);
                        continue;
                    case 16:
                        state = 17;
                        // A missing Channels key reads as 0, not as the current value. Any
                        // non-zero current count then triggers a change and a reload.
                        _c = (int) Double.parseDouble(_ini._getvalue("SAF", "Channels",
                                BA.NumberToString(0)));
                        continue;
                    case 17:
                        state = 20;
                        if (this.parent._channels != _c) {
                            state = 19;
                        }
                        continue;
                    case 19:
                        state = 20;
                        this.parent._channels = _c;
                        this.parent._tracelog(_subname,
                                "Change the number of channels. New value: "
                                + BA.NumberToString(this.parent._channels));
                        this.parent._settingsstore._putencrypted("Channels",
                                this.parent._channels, this.parent._storetag);
                        // The sub pauses until _reloadchannels raises "complete". It resumes at
                        // state 25, which reads the result and continues with the gain setting.
                        Common.WaitFor("complete", ba, this, this.parent._reloadchannels());
                        state = 25;
                        return;
                    case 20:
                        state = 21;
                        // Automatic gain defaults to enabled when the key is missing. Only "1"
                        // counts as enabled.
                        _ge = _ini._getvalue("SAF", "GainEnabled", BA.NumberToString(1))
                                .equals(BA.NumberToString(1));
                        continue;
                    case 21:
                        state = 24;
                        if (this.parent._gainenabled != _ge) {
                            state = 23;
                        }
                        continue;
                    case 23:
                        state = 24;
                        this.parent._gainenabled = _ge;
                        this.parent._tracelog(_subname,
                                "The status of automatic volume control has been changed. New value: "
                                + BA.ObjectToString(this.parent._gainenabled));
                        this.parent._settingsstore._putencrypted("GainEnabled",
                                this.parent._gainenabled, this.parent._storetag);
                        continue;
                    case 24:
                        state = -1;
                        this.parent._statusmessage = "";
                        // The timers restart after every processing run: sync in 300000 ms (5
                        // min), schedule immediately, status in 10000 ms (10 s).
                        this.parent._startsynctimer(300000L);
                        this.parent._schedulein(0L);
                        this.parent._startstatustimer(10000L);
                        continue;
                    case 25:
                        state = 20;
                        _ok = (Boolean) os[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    // Starts ProcessingCachingData with the [SAF] answer of GetNext.
    public void _processingcachingdata(String _data) throws Exception {
        new ResumableSub_ProcessingCachingData(this, _data).resume(ba, null);
    }

    // Raised by a player whose track is loaded (audioplayer raises Player_Ready).
    public void _player_ready() throws Exception {
        new ResumableSub_Player_Ready(this).resume(ba, null);
    }

    // Raised by a player that starts loading a file or a stream. Until Player_Ready or Player_Error
    // the load is running, and Player_Ended leaves the players alone.
    public String _player_loading() throws Exception {
        audioplayer _p = _getactiveplayer();
        if (Common.Sender(getActivityBA()) instanceof audioplayer) {
            _p = (audioplayer) Common.Sender(getActivityBA());
        }
        _trackloading = true;
        _tracelog("Player_Loading", "Player " + BA.NumberToString(_p._pendingindex) + " "
                + _playtypename(_p._getdata().PlayType) + " " + BA.NumberToString(_p._getdata().CatalogID));
        return "";
    }

    // Raised by a player that starts playing: the status sent to the server becomes PLAYING. As
    // with the countdown in MainTimer_Tick, the status is sent only when it changes.
    public String _player_playing() throws Exception {
        if (_playerstatus != _status_playing) {
            _playerstatus = _status_playing;
            _sendstatus();
        }
        return "";
    }

    // Raised every 250 ms by the playing player. Keeps the position of the playing track current,
    // which the watchdog (CheckTimer_Tick) compares from one check to the next.
    public String _player_timeupdate() throws Exception {
        audioplayer _p = _getactiveplayer();
        // Only the player that holds the playing track counts. Another player, for example one
        // that is fading out, does not move the position.
        if (Common.Sender(getActivityBA()) instanceof audioplayer && Common.Sender(getActivityBA()) != _p) {
            return "";
        }
        if (_p._isplaying()) {
            _playingtrack.Position = _p._getposition();
        }
        return "";
    }

    // Raised by a player whose load or playback failed; the player has already stopped. The load
    // is over. A player that stays silent is reinitialized by the watchdog (CheckTimer_Tick).
    public String _player_error() throws Exception {
        audioplayer _p = _getactiveplayer();
        if (Common.Sender(getActivityBA()) instanceof audioplayer) {
            _p = (audioplayer) Common.Sender(getActivityBA());
        }
        _trackloading = false;
        _tracelog("Player_Error", "WARNING! Player " + BA.NumberToString(_p._pendingindex) + " "
                + _playtypename(_p._getdata().PlayType) + " " + BA.NumberToString(_p._getdata().CatalogID)
                + ": " + _p._getlasterror());
        return "";
    }

    // Arms the GetNext timer: in cache mode GetNext synchronizes the settings ([SAF]) with the
    // server. GetNextTimer_Tick disables the timer, so each processing run arms it again.
    public String _startsynctimer(long _ms) throws Exception {
        _getnexttimer.setEnabled(false);
        _getnexttimer.setInterval(_ms > 0L ? _ms : 1L);
        _getnexttimer.setEnabled(true);
        _tracelog("StartSyncTimer", "Synchronization in " + BA.NumberToString(_ms / 1000L) + " s");
        return "";
    }

    // Arms the status timer (StatusTimer_Tick sends the status), restarting its interval from now.
    public String _startstatustimer(long _ms) throws Exception {
        _datechecktimer.setEnabled(false);
        _datechecktimer.setInterval(_ms > 0L ? _ms : 1L);
        _datechecktimer.setEnabled(true);
        return "";
    }

    // Callers Wait For "complete"; result[0] is True when the cache was cleared.
    public Common.ResumableSubWrapper _reloadchannels() throws Exception {
        ResumableSub_ReloadChannels rsub = new ResumableSub_ReloadChannels(this);
        rsub.resume(ba, null);
        return (Common.ResumableSubWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

    // The number of channels changed. Cached files were downloaded for the old count (the
    // "/filetype" segment), so pending downloads are dropped and the cache is cleared. The files
    // are downloaded again when the schedule is applied and the download list is rebuilt.
    public static class ResumableSub_ReloadChannels extends BA.ResumableSub {
        String _subname = "";
        boolean _ok = false;
        rboxapp parent;

        public ResumableSub_ReloadChannels(rboxapp parent) {
            this.parent = parent;
        }

        @Override
        public void resume(BA ba, Object[] os) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        state = 1;
                        _subname = "ReloadChannels";
                        this.parent._tracelog(_subname, "Reload the cache for "
                                + BA.NumberToString(this.parent._channels) + " channels");
                        this.parent._downloadlist.Clear();
                        Common.WaitFor("complete", ba, this, this.parent._cacheclear());
                        return;
                    case 1:
                        state = -1;
                        _ok = (Boolean) os[0];
                        if (!_ok) {
                            this.parent._tracelog(_subname, "WARNING! The cache was not cleared completely");
                        }
                        Common.ReturnFromResumableSub(this, _ok);
                        return;
                    default:
                        continue;
                }
            }
        }
    }
}
