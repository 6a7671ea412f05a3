package com.syverel.rbox;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.object.B4XEncryption;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.phone.Phone;
import anywheresoftware.b4j.object.JavaObject;

import ice.rootcmd.RootCmd;

/**
 * Holds player state, the stored settings, the three audio players and the timers that drive
 * playback. Stored values are read and written encrypted with _stortag as the key.
 */
public class rboxapp extends B4AClass.ImplB4AClass implements BA.SubDelegator {

    public int _state_off = 0;
    public int _state_start = 0;
    public int _play_mode_automatically = 0;
    public int _play_type_music = 0;
    public int _play_type_adhoc = 0;
    public String _host = "";
    public String _token = "";
    public String _statusmessage = "";
    public String _deviceid = "";
    public String _stortag = "";
    public String _appname = "";
    public double _appversion = 0.0;

    public int _state = 0; // Player state
    public boolean _cachemode = false;
    public int _cachesize = 0;

    public _trackdata _currenttrack = null;
    public _trackdata _nexttrack = null;

    public audioplayer _mainplayer = null;
    public audioplayer _adplayer = null;
    public audioplayer _iadplayer = null;
    public inidata _scheduleini = null;
    public inidata _adsini = null;
    public keyvaluestore _db = null;

    public String _cachedir = "";
    public String _adsdir = "";
    public String _currenturl = "";
    public String _cachedir2 = "";
    public String _ttlparam = "";
    public String _osversion = "";

    public Timer _downloadtimer = null;
    public Timer _datechecktimer = null;
    public Timer _checktimer = null;
    public Timer _clocktimer = null;
    public Timer _adtimer = null;
    public Timer _adstimer = null;
    public Timer _retrytimer = null;
    public Timer _scheduletimer = null;
    public Timer _getnexttimer = null;

    public List _adqueue = null;
    public List _downloadlist = null;
    public List _historylist1 = null;
    public List _historylist2 = null;
    public List _adsdownloadlist = null;
    public boolean _hasroot = false;
    public boolean _connected = false;
    public boolean _tracelogenabled = false;
    public boolean _isadplaying = false;
    public boolean _gainenabled = false;

    public long _subscriptionenddate = 0L;
    public int _channels = 0;

    public int _adsvolume = 0;
    public int _musicvolume = 0;

    public int _advolumelevel = 0;
    public int _currentmusicvolume = 0;
    public int _activeplayerindex = 0; //Active player

    public Map _cachemap = null;

    /**
     * Size and modification time of one cached file, kept in _cachemap by file name. A
     * LastModified of 0 means the time is unknown.
     */
    public static class _filemeta { //Cached file metadata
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
        }
    }

    public String _initialize(BA ba) throws Exception {
        innerInitialize(ba);
        _adsdownloadlist.Initialize();
        JavaObject _jo = null;

        traceLog("Initialize", "BEGIN");
        _jo = new anywheresoftware.b4j.object.JavaObject();
        // Forces US as the process-wide default locale so that number and date text does not
        // change with the device language.
        _jo.InitializeStatic("java.util.Locale").RunMethod("setDefault", new Object[]{_jo.GetField("US")});

        anywheresoftware.b4a.keywords.Common.DateTime.setDateFormat("MM/dd/yyyy");
        anywheresoftware.b4a.keywords.Common.DateTime.setTimeFormat("HH:mm:ss");
        // All DateTime values in this class are in UTC.
        anywheresoftware.b4a.keywords.Common.DateTime.SetTimeZone(0);

        _ttlparam = Phone.GetSettings("android_id");

        _appname = anywheresoftware.b4a.keywords.Common.Application.getLabelName();
        _appversion = anywheresoftware.b4a.keywords.Common.Application.getVersionCode();
        // The device's android_id becomes the encryption key for every stored value and for the
        // cached files. Data written on one device cannot be read with another id.
        _stortag = _ttlparam;
        new RootCmd();
        _hasroot = RootCmd.haveRoot();
        _ttlparam = Phone.GetSettings("android_id");
        _osversion = "Android " + BA.NumberToString(Phone.getSdkVersion());

        _currenturl = anywheresoftware.b4a.keywords.Common.File.getDirInternal();
        _cachedir2 = anywheresoftware.b4a.keywords.Common.File.getDirInternalCache();

        _db._initialize(this.ba, _currenturl, "Db");

        anywheresoftware.b4a.keywords.Common.DateTime.ListenToExternalTimeChanges(this.ba);

        // The host is read, sanitized and written back, so a bad stored value is cleaned once at
        // startup.
        _host = BA.ObjectToString(_db.getEncrypted("Host", "www.streaming.example", _stortag));
        _host = sanitizeName(_host);
        _db.putEncrypted("Host", _host, _stortag);
        _deviceid = BA.ObjectToString(_db.getEncrypted("DeviceId", "", _stortag));
        _token = BA.ObjectToString(_db.getEncrypted("Token", "", _stortag));

        _mainplayer._initialize(this.ba, "Player", this);
        _adplayer._initialize(this.ba, "Player", this);
        _iadplayer._initialize(this.ba, "Player", this);
        // The pending index becomes part of each player's temporary file name (see
        // _loadnexttrack). Each player decrypts into its own file, so one player cannot overwrite
        // the file another is playing.
        _mainplayer._pendingindex = 1;
        _adplayer._pendingindex = 2;
        _iadplayer._pendingindex = 3;
        _adqueue.Initialize();
        _downloadlist.Initialize();
        _historylist1.Initialize();
        _historylist2.Initialize();
        _cachemap.Initialize();

        _scheduleini._initialize(this.ba, "");
        _adsini._initialize(this.ba, "");

        _cachedir = anywheresoftware.b4a.keywords.Common.File.Combine(_currenturl, "Music");
        _adsdir = anywheresoftware.b4a.keywords.Common.File.Combine(_currenturl, "Ads");
        if (anywheresoftware.b4a.keywords.Common.File.Exists(_cachedir, "") == false) {
            anywheresoftware.b4a.keywords.Common.File.MakeDir(_cachedir, "");
        }
        if (anywheresoftware.b4a.keywords.Common.File.Exists(_adsdir, "") == false) {
            anywheresoftware.b4a.keywords.Common.File.MakeDir(_adsdir, "");
        }
        _tracelogenabled = BA.ObjectToBoolean(_db.getEncrypted("TraceLog", false, _stortag));
        _cachemode = BA.ObjectToBoolean(_db.getEncrypted("SafMode", false, _stortag));

        _historylist1 = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                (java.util.List) _db.getEncrypted("HistoryList1", _historylist1.getObject(), _stortag));
        _historylist2 = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                (java.util.List) _db.getEncrypted("HistoryList2", _historylist2.getObject(), _stortag));
        _adsdownloadlist = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                (java.util.List) _db.getEncrypted("TracelogData", _adsdownloadlist.getObject(), _stortag));

        // Volumes are stored as levels, default 10. They are multiplied by 10 before gain is
        // applied.
        _adsvolume = (int) BA.ObjectToNumber(_db.getEncrypted("VolumeAds", (int) 10, _stortag));
        _musicvolume = (int) BA.ObjectToNumber(_db.getEncrypted("VolumeMusic", (int) 10, _stortag));
        _subscriptionenddate = BA.ObjectToLongNumber(_db.getEncrypted("SubscriptionEndDate", (int) (0), _stortag));
        // Channels, default 4, is sent as the "/filetype" segment of stream URLs.
        _channels = (int) BA.ObjectToNumber(_db.getEncrypted("Channels", (int) (4), _stortag));
        _gainenabled = BA.ObjectToBoolean(_db.getEncrypted("GainEnabled", true, _stortag));
        // _cachesize is kept equal to the number of entries in _cachemap. It is updated again
        // after every removal.
        _cachesize = _cachemap.getSize();

        // Intervals are in milliseconds: 10000 is 10 s and 1000 is 1 s. Only the history, clock
        // and trace-log timers are started below. The others stay disabled here.
        _adstimer.Initialize(this.ba, "PlayHistoryTimer", 10000);
        _getnexttimer.Initialize(this.ba, "GetNextTimer", 10000);

        _adtimer.Initialize(this.ba, "AdsTimer", 10000);
        _scheduletimer.Initialize(this.ba, "ScheduleTimer", 10000);
        _clocktimer.Initialize(this.ba, "MainTimer", 1000);
        _checktimer.Initialize(this.ba, "CheckTimer", 30000);
        _downloadtimer.Initialize(this.ba, "DownloadTimer", 1000);
        _datechecktimer.Initialize(this.ba, "StatusTimer", 1000);
        _retrytimer.Initialize(this.ba, "TracelogTimer", 10000);
        traceLog("Initialize", "TTLParam=" + _ttlparam);
        _currenttrack.Initialize();
        _nexttrack.Initialize();
        // The date check runs before the first Play(AUTO).
        checkDateTime();
        play(_play_mode_automatically);
        _adstimer.setEnabled(true);
        _clocktimer.setEnabled(true);
        _retrytimer.setEnabled(true);
        traceLog("Initialize", "END → calling Play(AUTO)");
        return "";
    }

    /**
     * The current and next tracks also count as queued. With an empty queue, only those two are
     * compared. Every queue item must be a _trackdata, or the cast fails.
     */
    public boolean isTrackQueued(int _trackid, List _queue) throws Exception {
        int _i = 0;
        if (_nexttrack.CatalogID == _trackid) { return true; }
        if (_currenttrack.CatalogID == _trackid) { return true; }

        final int _size = _queue.getSize();
        for (_i = 0; _i < _size; _i++) {
            if (_trackid == ((_trackdata) _queue.Get(_i)).CatalogID) { return true; }
        }
        return false;
    }

    /**
     * Fills _cachemap lazily. A file that is neither mapped nor on disk gives 0. This relies on
     * refreshFileMeta adding an entry for _fn, because otherwise Get returns null here.
     */
    public long getFileLastModified(String _fn) throws Exception {
        if (_cachemap.ContainsKey((Object) (_fn)) == false) {
            if (anywheresoftware.b4a.keywords.Common.File.Exists(_cachedir, _fn) == false) {
                return 0;
            }
            refreshFileMeta(_fn);
        }
        return ((_filemeta) _cachemap.Get((Object) (_fn))).LastModified;
    }

    public String _loadads() throws Exception {
        String _data = "";
        inidata _ini = null;

        // A missing or empty saved schedule requests a new one at once (delay 0). In that case the
        // current _adsini is left in place.
        if (_db.containsKey("Ads") == false) {
            traceLog("LoadAds", "The saved ads schedule does not exist");
            _scheduleadsin((long) (0));
        }
        else {
            _data = BA.ObjectToString(_db.getEncrypted("Ads", "", _stortag));
            _ini = new inidata();
            _ini._initialize(ba, _data);
            if (_ini.hasEntries() == false) {
                traceLog("LoadAds", "WARNING! The saved ads schedule is not ready");
                _scheduleadsin((long) (0));
            }
            else {
                traceLog("LoadAds", "Saved ads schedule applied");
                _adsini = _ini;
            }
        }
        return "";
    }

    public String _loadnexttrack(_trackdata _tmptrack) throws Exception {
        long _size = 0L;
        String _url = "";

        // Nothing is loaded once the player is off.
        if (_state == _state_off) {
            traceLog("LoadNext", "Track loading canceled");
            return "";
        }
        // _currenttrack stays empty until a file or stream is actually handed to a player. A
        // failed decrypt or a deleted small file therefore leaves no current track.
        _currenttrack.Initialize();
        traceLog("LoadNext", "Load " + _playtypename(_tmptrack.PlayType) + " file " + BA.NumberToString(_tmptrack.CatalogID));
        if (_tmptrack.PlayType == _play_type_music) {
            // Example: a music level of 7 gives 70, which is then adjusted by the track's gain.
            _tmptrack.Volume = (int) (_adjustvolume((int) (_currentmusicvolume * 10), _tmptrack.Gain));
            _tmptrack.IsFadeOut = anywheresoftware.b4a.keywords.Common.True;
        }
        else {
            _tmptrack.Volume = (int) (_adjustvolume((int) (_advolumelevel * 10), _tmptrack.Gain));
        }
        if (_tmptrack.FileName.length() > 0) {
            if (anywheresoftware.b4a.keywords.Common.File.Exists(_tmptrack.Dir, _tmptrack.FileName)) {
                _size = anywheresoftware.b4a.keywords.Common.File.Size(_tmptrack.Dir, _tmptrack.FileName);
                // Files of 10000 bytes or less are treated as broken. They are deleted, removed
                // from the cache map, and the track falls through to streaming.
                if (_size > 10000L) {
                    // Ad hoc tracks and very large files are played as they are
                    if (_tmptrack.PlayType == _play_type_adhoc || _size > 10000000L) {
                        traceLog("LoadNext", "Load " + _playtypename(_tmptrack.PlayType) + " File " + _tmptrack.FileName);
                        _currenttrack = (_trackdata) (cloneObject(_tmptrack));
                        _getactiveplayer().loadFile(_currenttrack);
                        return "";
                    }
                    else {
                        // Other cached files are decrypted into a temporary file first
                        _tmptrack.TempDir = _cachedir2;
                        // The temp name is the android_id followed by the active player's pending
                        // index, for example "<id>1" for the main player. The file is overwritten
                        // on each load, not appended.
                        _tmptrack.TempFileName = _ttlparam + BA.NumberToString(_getactiveplayer()._pendingindex);
                        try {
                            B4XEncryption _xcrypto = new B4XEncryption();
                            // The whole file is read and decrypted in memory with _stortag as the
                            // key.
                            byte[] _b = _xcrypto.Decrypt(anywheresoftware.b4a.keywords.Common.Bit.InputStreamToBytes(anywheresoftware.b4a.keywords.Common.File.OpenInput(_tmptrack.Dir, _tmptrack.FileName).getObject()), _stortag);
                            anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper _out = new anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper();
                            _out = anywheresoftware.b4a.keywords.Common.File.OpenOutput(_tmptrack.TempDir, _tmptrack.TempFileName, anywheresoftware.b4a.keywords.Common.False);
                            _out.WriteBytes(_b, (int) (0), _b.length);
                            _out.Close();
                            _currenttrack = (_trackdata) (cloneObject(_tmptrack));
                            _getactiveplayer().loadFile(_currenttrack);
                            return "";
                        }
                        catch (Exception e104) {
                            ba.setLastException(e104);
                            // A file that cannot be decrypted is deleted and dropped from the
                            // cache map. The track then falls through to the streaming branch
                            // below.
                            traceLog("LoadNext", "Track " + BA.NumberToString(_tmptrack.CatalogID) + " is not decrypted and deleted. Error: " + anywheresoftware.b4a.keywords.Common.LastException(getActivityBA()).getMessage());
                            try {
                                anywheresoftware.b4a.keywords.Common.File.Delete(_tmptrack.Dir, _tmptrack.FileName);
                            }
                            catch (Exception e109) {
                                ba.setLastException(e109);
                                traceLog("LoadNext", "WARNING! " + anywheresoftware.b4a.keywords.Common.LastException(getActivityBA()).getMessage());
                            }
                            _removefromcachemap(_tmptrack.FileName);
                            _cachesize = _cachemap.getSize();
                        }
                    }
                }
                else {
                    traceLog("LoadNext", "WARNING! Small " + _playtypename(_tmptrack.PlayType) + " file " + _tmptrack.FileName + ". FileSize: " + BA.NumberToString(_size));
                    try {
                        traceLog("LoadNext", "Deleting a file");
                        anywheresoftware.b4a.keywords.Common.File.Delete(_tmptrack.Dir, _tmptrack.FileName);
                    }
                    catch (Exception e118) {
                        ba.setLastException(e118);
                        traceLog("LoadNext", "WARNING! " + anywheresoftware.b4a.keywords.Common.LastException(getActivityBA()).getMessage());
                    }
                    _removefromcachemap(_tmptrack.FileName);
                    _cachesize = _cachemap.getSize();
                }
            }
        }
        if (_connected) {
            traceLog("LoadNext", "WARNING! Player offline. Stream playback is not possible");
            _statusmessage = "Offline. Streaming not possible";
            _stopplayback();
            // The next track is tried again in 15 s.
            _schedulenextin((long) (15000));
        }
        else {
            if ((_tmptrack.Url).equals("")) {
                traceLog("LoadNext", "WARNING! Track url Not set. Stream playback is not possible");
                _statusmessage = "Please wait...";
                _stopplayback();
                _schedulenextin((long) (15000));
            }
            else {
                _url = _tmptrack.Url;
                // Each segment is appended only if it is missing, so a URL that already carries
                // one is not changed twice. Example with channels 4: "/t/5" becomes
                // "/t/5/filetype.4/did.<deviceid>/tok.<token>".
                if (anywheresoftware.b4a.keywords.Common.Not(_url.contains("/filetype"))) {
                    _url = _url + "/filetype." + BA.NumberToString(_channels);
                }
                if (anywheresoftware.b4a.keywords.Common.Not(_url.contains("/did"))) {
                    _url = _url + "/did." + _deviceid;
                }
                if (anywheresoftware.b4a.keywords.Common.Not(_url.contains("/tok"))) {
                    _url = _url + "/tok." + _token;
                }
                _tmptrack.Url = _url;
                _currenttrack = (_trackdata) (cloneObject(_tmptrack));
                _getactiveplayer().loadStream(_currenttrack);
            }
        }
        return "";
    }

    /**
     * Starts the resumable sub. Control returns here at its first wait.
     */
    public void _loadschedule() throws Exception {
        new ResumableSub_LoadSchedule(this).resume(ba, null);
    }

    public void _maintimer_tick() throws Exception {
        new ResumableSub_MainTimer_Tick(this).resume(ba, null);
    }

    // Returns the player that belongs to the active player index
    public audioplayer _getactiveplayer() throws Exception {
        int _index = _activeplayerindex;
        // Any index other than 1 or 2, including 0, selects the main player.
        if (_index == 1) {
            return _adplayer;
        }
        if (_index == 2) {
            return _iadplayer;
        }
        return _mainplayer;
    }

    public String play(int _mode) throws Exception {
        traceLog("Play", "ENTER mode=" + _playmodename(_mode));
        _state = _state_start;
        Common.CallSubDelayed(ba, main.getObject(), "Playing");
        // The ad flag is set before the next track is requested.
        _isadplaying = true;
        _getnexttrack(_mode);
        // Restart the check timer
        _checktimer.setEnabled(false);
        // Disabling and then enabling restarts the 30 s check interval from now.
        _checktimer.setEnabled(true);
        return "";
    }

    public void _player_ended() throws Exception {
        new ResumableSub_Player_Ended(this).resume(ba, null);
    }
}
