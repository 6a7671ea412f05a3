/*
 * Runs a playback controller for a music and ad player that keeps its own app time and plays
 * either tracks streamed by a server or, in cache mode, tracks from a downloaded schedule and an
 * encrypted local cache. Initialize loads the encrypted settings, sets up three players and the
 * timers, and calls Play, whose GetNext answer starts streaming ([PLAYLIST]) or cache-mode
 * processing ([SAF]). MainTimer_Tick then queues ads, counts down and calls GetNextTrack or
 * PlayNext each second; LoadNextTrack hands tracks to players, and player events drive PlayNext.
 * Shared flags (_state, the _isadplaying lock, the offline flag _connected) and _cachemap tie the
 * steps together.
 */
package com.syverel.rbox;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Bit;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.object.B4XEncryption;
import anywheresoftware.b4a.objects.IntentWrapper;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.phone.Phone;
import anywheresoftware.b4j.object.JavaObject;

import b4a.example.dateutils;
import ice.rootcmd.RootCmd;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * Player controller that keeps its own app time (device time plus a stored delta) and drives
 * playback, ads, updates and reboot from a main timer tick.
 * Holds player state, the stored settings, the three audio players and the timers that drive
 * playback. Stored values are read and written encrypted with _storetag as the key.
 */
public class rboxapp extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Sub name to method table, loaded by the first instance and shared through this static field
     * with every later one.
     */
    private static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    /**
     * Creates this instance's BA only once, then runs class_globals so every field gets its start
     * value; the shell-mode branch calls it through reflection, the other through raiseEvent2.
     * Initialize calls this first, before any field is used.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new BA(_ba, this, htSubs, "com.syverel.rbox.rboxapp");
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            
        }
        if (BA.isShellModeRuntimeCheck(ba)) 
			   this.getClass().getMethod("_class_globals", rboxapp.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 /**
  * Stays null: the members reached through it (True, False, File, Sleep, WaitFor and the rest) are
  * static members of Common, which Java resolves from the declared type.
  */
 public anywheresoftware.b4a.keywords.Common __c = null;
/**
 * Size and modification time of one file in the music cache, the value type of _cachemap.
 * Initialize zeroes both; RefreshFileMeta and RebuildCacheMapAsync fill them from the file system,
 * and GetTracksFromEvent compares LastModified with a track's encoding time.
 */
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
	/**
	 * One playable item (music, ad, interrupting ad or ad hoc) as it moves from the music
	 * schedule, the ads schedule or a server answer through the ad queue and the download list
	 * into a player. It is copied with CloneObject whenever it passes between these holders, so
	 * editing one copy never changes another.
	 */
	public static class _trackdata {
		public boolean IsInitialized;
		/**
		 * ScheduleID, EventIndex and PlayIndex locate the entry in the music schedule; both
		 * indexes are 1-based, as in the EVENT_n sections and their numbered keys.
		 */
		public int ScheduleID;
		public int EventIndex;
		public int PlayIndex;
		public int CatalogID;
		/**
		 * Length in milliseconds (schedule and server lengths are seconds times 1000); 0 means
		 * unknown, and PlayNext or Player_Ready then take it from the player. Position is the
		 * current play position in ms, kept by Player_TimeUpdate.
		 */
		public long Duration;
		public long Position;
		public int PlayListID;
		/**
		 * One of the _play_type_ values; it also picks the player that loads the track
		 * (PlayerIndexOf) and decides which volume LoadNextTrack applies.
		 */
		public int PlayType;
		/**
		 * Player volume set by LoadNextTrack: the event volume times 10, scaled by Gain.
		 */
		public int Volume;
		/**
		 * Gain in dB, for example -3.0; 0 counts as unset and AdjustVolume then uses -4 dB.
		 */
		public double Gain;
		public boolean IsFadeOut;
		public boolean IsCachingMode;
		/**
		 * True only for the track GetNextTrack takes in schedule order; PlayNext then stores its
		 * PlayIndex so the next choice goes on after it.
		 */
		public boolean IsSavePlayIndex;
		/**
		 * Index (0..2) of the player the track plays on, written by PlayNext.
		 */
		public int PlayerNumbr;
		public String Url;
		/**
		 * Dir and FileName name the local copy: the catalog ID as text, in the music or the ads
		 * folder. An empty FileName means there is no local copy to look for.
		 */
		public String Dir;
		public String Title;
		/**
		 * TempDir and TempFileName name the decrypted copy that LoadNextTrack writes for the
		 * player.
		 */
		public String TempDir;
		public String FileName;
		public String TempFileName;
		/**
		 * Sent in the play history only for ad hoc tracks.
		 */
		public String Descript;

		/**
		 * Resets every field; strings become empty rather than null, so the FileName, Url and
		 * Title checks elsewhere never meet null. StopPlayback and others use it to clear
		 * _playingtrack and _queuedtrack.
		 */
		public void Initialize() {
			IsInitialized = true;
			ScheduleID = 0;
			EventIndex = 0;
			PlayIndex = 0;
			CatalogID = 0;
			Duration = 0L;
			Position = 0L;
			PlayListID = 0;
			PlayType = 0;
			Volume = 0;
			Gain = 0.0;
			IsFadeOut = false;
			IsCachingMode = false;
			IsSavePlayIndex = false;
			PlayerNumbr = 0;
			Url = "";
			Dir = "";
			Title = "";
			TempDir = "";
			FileName = "";
			TempFileName = "";
			Descript = "";
		}

		@Override
		public String toString() {
			return BA.TypeToString(this, false);
		}
	}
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
/**
 * _deviceid and _token go into every request. With either empty, GetNext stops playback and asks
 * for the settings, and history and status are not sent.
 */
public String _token = "";
/**
 * Text for the user interface; set along most steps and cleared by StopPlayback and after data
 * processing.
 */
public String _statusmessage = "";
public String _countdowntext = "";
public String _deviceid = "";
/**
 * Key for every encrypted stored value and every encrypted cached track; Initialize sets it to the
 * device's android_id, so stored data and cached files go with that id.
 */
public String _storetag = "";
public String _currenttrackname = "";
public String _currentadname = "";
public String _appname = "";
/**
 * Version code of the running application, sent in the play request and compared with the version
 * the server announces to decide on an update.
 */
public double _appversion = 0;
public int _currenttrackindex = 0;
/**
 * Player state, one of _state_off, _state_start and _state_on. Playback steps in MainTimer_Tick
 * run only while it is ON, and most handlers return early while it is OFF.
 */
public int _state = 0;
/**
 * True while the player plays from the local schedule and cache; set by a [SAF] answer, cleared by
 * a [PLAYLIST] answer, and stored as SafMode.
 */
public boolean _cachemode = false;
/**
 * Number of entries in _cachemap; code that changes the map sets it again from the map size.
 */
public int _cachesize = 0;
/**
 * Play mode of the last GetNext request; GetNextTimer_Tick repeats it and AddHistoryEntry records
 * it.
 */
public int _playmode = 0;
public com.syverel.rbox.rboxapp._trackdata _queuedtrack = null;
/**
 * Copy of the track on air or being loaded; emptied with Initialize when nothing is current. Its
 * PlayType and CatalogID guide MainTimer_Tick, Player_Ready and IsTrackQueued.
 */
public com.syverel.rbox.rboxapp._trackdata _playingtrack = null;
/**
 * The three players: main for music and ad hoc tracks, ad for ads, iad for interrupting ads.
 * _activeplayerindex 0, 1 or 2 selects among them (GetActivePlayer).
 */
public com.syverel.rbox.audioplayer _mainplayer = null;
public com.syverel.rbox.audioplayer _adplayer = null;
public com.syverel.rbox.audioplayer _iadplayer = null;
/**
 * Music schedule as INI data: SCHEDULE holds ID and NumberOfEvents, each EVENT_n holds StartTime,
 * Length (minutes), NumberOfEntries and per-entry keys numbered from 1 (CatalogID1, Length1, ...).
 */
public com.syverel.rbox.inidata _scheduleini = null;
/**
 * Ads schedule as INI data: ADS holds NumberOfAds, each AD_n holds ID, File, Gain, Interruptor and
 * the play times.
 */
public com.syverel.rbox.inidata _adsini = null;
/**
 * Persistent key-value store; values go in and out through PutEncrypted and GetEncrypted with
 * _storetag.
 */
public com.syverel.rbox.keyvaluestore _settingsstore = null;
/**
 * Music cache folder (Music under the internal folder); its file names are catalog IDs.
 */
public String _cachedir = "";
public String _adsdir = "";
public String _internaldir = "";
public String _internalcachedir = "";
/**
 * The device's android_id: sent as the TTLParam header, used as the temp file name prefix, and
 * required by GetNext.
 */
public String _ttlparam = "";
public String _osversion = "";
/**
 * One-shot in practice: DownloadTimer_Tick disables it first and each path re-arms it through
 * SetPlayInterval, so only one download runs at a time.
 */
public anywheresoftware.b4a.objects.Timer _downloadtimer = null;
/**
 * AdsTimer_Tick disables it; ScheduleAdsIn and SendStatus arm it again.
 */
public anywheresoftware.b4a.objects.Timer _adtimer = null;
/**
 * Watchdog: CheckTimer_Tick disables it and re-arms it with 5, 10 or 30 s depending on what it
 * found.
 */
public anywheresoftware.b4a.objects.Timer _checktimer = null;
/**
 * Raised every second into MainTimer_Tick; the countdown there subtracts 1000 ms per tick on that
 * basis.
 */
public anywheresoftware.b4a.objects.Timer _clocktimer = null;
public anywheresoftware.b4a.objects.Timer _playhistorytimer = null;
/**
 * StatusTimer_Tick re-arms it to 5 minutes before each status report.
 */
public anywheresoftware.b4a.objects.Timer _statustimer = null;
public anywheresoftware.b4a.objects.Timer _tracelogtimer = null;
/**
 * Armed by ScheduleIn; ScheduleTimer_Tick disables it and fetches the music schedule.
 */
public anywheresoftware.b4a.objects.Timer _scheduletimer = null;
/**
 * Armed by ScheduleNextIn; GetNextTimer_Tick disables it and repeats GetNext.
 */
public anywheresoftware.b4a.objects.Timer _getnexttimer = null;
/**
 * Ads due now, filled by ScanAds; PlayNext removes an ad when it starts, and MainTimer_Tick drops
 * ordinary ads during a long countdown.
 */
public anywheresoftware.b4a.objects.collections.List _adqueue = null;
/**
 * Tracks and ads still to download, front first; DownloadTimer_Tick handles the front item each
 * tick.
 */
public anywheresoftware.b4a.objects.collections.List _downloadlist = null;
/**
 * _historylist1 holds single history entries not yet grouped; SendHistory packs up to 10 of them
 * into a block at the front of _historylist2 and sends that list's first block.
 */
public anywheresoftware.b4a.objects.collections.List _historylist1 = null;
public anywheresoftware.b4a.objects.collections.List _historylist2 = null;
/**
 * Trace lines, oldest first, capped at 1000 by TraceLog and uploaded by TracelogTimer_Tick.
 */
public anywheresoftware.b4a.objects.collections.List _tracelogdata = null;
public boolean _hasroot = false;
/**
 * Offline flag: GetNext sets it true when the request fails or returns a status other than 200,
 * 427 or 512 while offline time is under a week, and false on any other outcome. While true,
 * uploads stop, streaming is refused and the local cache is used.
 */
public boolean _connected = false;
public boolean _tracelogenabled = false;
public boolean _isupdating = false;
/**
 * Lock held while the next track is being fetched or loaded: Play, SchedulePlayback,
 * GetNextTimer_Tick and GetNextTrack take it, and PlayNext and the paths that load nothing release
 * it, so MainTimer_Tick does not start a second fetch.
 */
public boolean _isadplaying = false;
/**
 * Set while a trace upload runs, so ticks in between return at once.
 */
public boolean _tracelogsending = false;
/**
 * When false, AdjustVolume returns the volume level unchanged.
 */
public boolean _gainenabled = false;
/**
 * Milliseconds before playback may start; above 0 holds playback, and MainTimer_Tick counts it
 * down by 1000 each second and recomputes it each minute.
 */
public long _countdownmillis = 0L;
/**
 * Play position at the last watchdog check, to tell progress from silence.
 */
public long _lastplayposition = 0L;
/**
 * App time in ticks: device time plus _deltadatetime. The server sets it through ClientDateTime;
 * schedules, ads, history and trace lines go by it.
 */
public long _clientdatetime = 0L;
/**
 * App time minus device time, stored as DeltaDateTime so app time survives restarts.
 */
public long _deltadatetime = 0L;
/**
 * App time at the previous MainTimer_Tick, to notice jumps of app time.
 */
public long _devicedatetime = 0L;
/**
 * Device time at the previous MainTimer_Tick, to notice changes of the device clock.
 */
public long _devicelastdatetime = 0L;
/**
 * Last day of the subscription in ticks; while offline, MainTimer_Tick stops playback once app
 * time has passed it.
 */
public long _subscriptionenddate = 0L;
/**
 * Channel count sent as the filetype segment of track URLs; a change clears the cache, whose files
 * were fetched for the old count.
 */
public int _channels = 0;
/**
 * _adsvolume and _musicvolume are the global volume levels (default 10); events may override them
 * (LoadScheduleEventSettings).
 */
public int _adsvolume = 0;
public int _musicvolume = 0;
/**
 * Music volume of the current event, used by LoadNextTrack.
 */
public int _currentmusicvolume = 0;
/**
 * Index 0..2 of the player that holds the current track.
 */
public int _activeplayerindex = 0;
/**
 * Status last reported, one of the _status_ values; Player_Playing and the countdown send it only
 * when it changes.
 */
public int _playerstatus = 0;
/**
 * Update progress, one of the _update_ values.
 */
public int _updatestate = 0;
/**
 * Hour of app time for the daily reboot; -1 when the server sends none, which never equals an
 * hour.
 */
public int _reboothour = 0;
public anywheresoftware.b4a.phone.Phone _phone = null;
public anywheresoftware.b4j.object.JavaObject _javahelper = null;
public double _gain = 0;
/**
 * Milliseconds spent offline, grown by one minute each minute while offline and reset online; over
 * a week GetNext stops playback.
 */
public long _offlinetime = 0L;
public int _wakelockresult = 0;
/**
 * Set while SendHistory sends a block; a second SendHistory returns at once and the watchdog
 * waits.
 */
public boolean _isprocessing = false;
// Keys are file names inside _cachedir (values _filemeta); cleaning deletes the files by these names.
public anywheresoftware.b4a.objects.collections.Map _cachemap = null;
/**
 * Watchdog strikes: one failed check rearms after 5 s, the second in a row reinitializes the
 * players. Both reset when progress is seen or a new track starts.
 */
public int _notplayingchecks = 0;
public int _noprogresschecks = 0;
public b4a.example.dateutils _dateutils = null;
public com.syverel.rbox.main _main = null;
public com.syverel.rbox.starter _starter = null;
public com.syverel.rbox.options _options = null;
public com.syverel.rbox.helper _helper = null;
public com.syverel.rbox.httputils2service _httputils2service = null;
// True while CacheCleaning (or GetTracksFromEvent) is running.
public boolean _cleaning = false;
// Set from Player_Loading until the loaded track is ready or fails.
public boolean _trackloading = false;
// Ads volume level of the current schedule event (LoadScheduleEventSettings).
public int _currentadsvolume = 0;
/**
 * Sets every field to its start value; innerInitialize runs it before Initialize does anything
 * else, so the constants are set when Initialize and the handlers first use them.
 */
public String  _class_globals() throws Exception{
// Downloads for one event cover at most this many minutes of music.
_event_download_max_length = (int) (60);
// Player state (_state): off, starting (waiting for the first track), on.
_state_off = (int) (0);
_state_start = (int) (1);
_state_on = (int) (2);
// Play modes sent with GetNext and written into the play history.
_play_mode_automatically = (int) (1);
_play_mode_manually = (int) (2);
// Play types: a track built from the schedule keeps the default 0 and is music. The type also
// names the player index of the track (0 main, 1 ad, 2 interrupting ad; ad hoc uses the main one).
_play_type_music = (int) (0);
_play_type_ad = (int) (1);
_play_type_iad = (int) (2);
_play_type_adhoc = (int) (3);
// Update states (_updatestate).
_update_none = (int) (0);
_update_automatically = (int) (1);
_update_manually = (int) (2);
_update_downloaded = (int) (3);
_update_error = (int) (4);
// Status sent to the server (_playerstatus): /status.N of SendStatus.
_status_stopped = (int) (0);
_status_playing = (int) (1);
_status_paused = (int) (2);
_status_countdown = (int) (3);
_host = "";
_token = "";
_statusmessage = "";
_countdowntext = "";
_deviceid = "";
_storetag = "";
_currenttrackname = "";
_currentadname = "";
_appname = "";
_appversion = 0;
_currenttrackindex = 0;
_state = _state_off;
_cachemode = __c.False;
_cachesize = 0;
_playmode = 0;
// The records, players, schedules, store and collections are created here but become usable only
// when Initialize calls their own Initialize.
_queuedtrack = new com.syverel.rbox.rboxapp._trackdata();
_playingtrack = new com.syverel.rbox.rboxapp._trackdata();
_mainplayer = new com.syverel.rbox.audioplayer();
_adplayer = new com.syverel.rbox.audioplayer();
_iadplayer = new com.syverel.rbox.audioplayer();
_scheduleini = new com.syverel.rbox.inidata();
_adsini = new com.syverel.rbox.inidata();
_settingsstore = new com.syverel.rbox.keyvaluestore();
_cachedir = "";
_adsdir = "";
_internaldir = "";
_internalcachedir = "";
_ttlparam = "";
_osversion = "";
_downloadtimer = new anywheresoftware.b4a.objects.Timer();
_adtimer = new anywheresoftware.b4a.objects.Timer();
_checktimer = new anywheresoftware.b4a.objects.Timer();
_clocktimer = new anywheresoftware.b4a.objects.Timer();
_playhistorytimer = new anywheresoftware.b4a.objects.Timer();
_statustimer = new anywheresoftware.b4a.objects.Timer();
_tracelogtimer = new anywheresoftware.b4a.objects.Timer();
_scheduletimer = new anywheresoftware.b4a.objects.Timer();
_getnexttimer = new anywheresoftware.b4a.objects.Timer();
_adqueue = new anywheresoftware.b4a.objects.collections.List();
_downloadlist = new anywheresoftware.b4a.objects.collections.List();
_historylist1 = new anywheresoftware.b4a.objects.collections.List();
_historylist2 = new anywheresoftware.b4a.objects.collections.List();
_tracelogdata = new anywheresoftware.b4a.objects.collections.List();
_hasroot = __c.False;
_connected = __c.False;
_tracelogenabled = __c.False;
_isupdating = __c.False;
_isadplaying = __c.False;
_tracelogsending = __c.False;
_gainenabled = __c.False;
_countdownmillis = 0L;
_lastplayposition = 0L;
_clientdatetime = 0L;
_deltadatetime = 0L;
_devicedatetime = 0L;
_devicelastdatetime = 0L;
_subscriptionenddate = 0L;
_channels = 0;
_adsvolume = 0;
_musicvolume = 0;
_currentmusicvolume = 0;
_activeplayerindex = 0;
_playerstatus = _status_stopped;
_updatestate = _update_none;
_reboothour = 0;
_phone = new anywheresoftware.b4a.phone.Phone();
_javahelper = new anywheresoftware.b4j.object.JavaObject();
_gain = 0;
_offlinetime = 0L;
_wakelockresult = 0;
_isprocessing = __c.False;
_cachemap = new anywheresoftware.b4a.objects.collections.Map();
_notplayingchecks = 0;
_noprogresschecks = 0;
_cleaning = __c.False;
_trackloading = __c.False;
_currentadsvolume = 0;
return "";
}
/**
 * Records one play in the history: CRLF-separated key=value lines appended to _historylist1 and
 * stored at once, so unsent history survives a restart. Without a device id or token nothing is
 * recorded.
 */
public String  _addhistoryentry(int _playtype,int _id,int _playlistid,int _duration,String _description) throws Exception{
String _historystr = "";
if ((_deviceid.trim()).equals("")) { 
return "";};
if ((_token.trim()).equals("")) { 
return "";};
// Streaming is written as the text of the opposite of cache mode.
_historystr = "PlayType="+BA.NumberToString(_playtype)+BA.ObjectToString(__c.Chr((int) (13)))+BA.ObjectToString(__c.Chr((int) (10)))+"Streaming="+BA.ObjectToString(__c.Not(_cachemode))+BA.ObjectToString(__c.Chr((int) (13)))+BA.ObjectToString(__c.Chr((int) (10)))+"ID="+BA.NumberToString(_id);
if (_playtype==_play_type_music) { 
// Music durations are reported 2 seconds short and in seconds: 185000 ms gives 183. Abs keeps very
// short tracks positive, for example 1500 ms gives 0.5.
_historystr = _historystr+__c.Chr((int) (13))+__c.Chr((int) (10))+"Duration="+BA.NumberToString(__c.Abs(((double)(_duration-2000)/(double)1000)))+__c.Chr((int) (13))+__c.Chr((int) (10))+"PlaylistID="+BA.NumberToString(_playlistid);
 }else if(_playtype==_play_type_adhoc) { 
_historystr = _historystr+__c.Chr((int) (13))+__c.Chr((int) (10))+"Duration="+BA.NumberToString(__c.Abs(((double)(_duration)/(double)1000)))+__c.Chr((int) (13))+__c.Chr((int) (10))+"Descript="+_description;
 }else {
_historystr = _historystr+__c.Chr((int) (13))+__c.Chr((int) (10))+"Duration="+BA.NumberToString(__c.Abs(((double)(_duration)/(double)1000)));
 };
// Each entry ends with the app date and time, the play mode and a CRLF, so SendHistory can put
// entries one after another under EVENT_n headers.
_historystr = _historystr+__c.Chr((int) (13))+__c.Chr((int) (10))+"DateTime="+dateutils._tickstostring(getActivityBA(),_clientdatetime)+__c.Chr((int) (13))+__c.Chr((int) (10))+"PlayMode="+BA.NumberToString(_playmode)+__c.Chr((int) (13))+__c.Chr((int) (10));
_historylist1.Add((Object)(_historystr));
_settingsstore._putencrypted("HistoryList1",(Object)(_historylist1.getObject()),_storetag);
return "";
}
/**
 * Reads the size and modification time of a music cache file into _cachemap. A missing file or a
 * read error removes the entry instead, so the map keeps no stale data for the name; on success
 * _cachesize is left to the caller.
 */
public String  _refreshfilemeta(String _relpath) throws Exception{
_filemeta _fm = null;
try { 
if (__c.File.Exists(_cachedir,_relpath)==__c.False) { 
_removefromcachemap(_relpath);
return "";
 };
_fm = new _filemeta();
_fm.Initialize();
// LastModified is in ticks, the unit GetTracksFromEvent compares with a track's encoding time.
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
// Each tick starts its own AdsTimer_Tick state machine.
new ResumableSub_AdsTimer_Tick(this).resume(ba, null);
}
// Callers Wait For "complete" on the returned wrapper.
public Common.ResumableSubWrapper _cachecleaning() throws Exception {
ResumableSub_CacheCleaning rsub = new ResumableSub_CacheCleaning(this);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
public anywheresoftware.b4a.keywords.Common.ResumableSubWrapper _cacheclear() throws Exception {
ResumableSub_CacheClear rsub = new ResumableSub_CacheClear(this);
rsub.resume(ba, null);
return (anywheresoftware.b4a.keywords.Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.keywords.Common.ResumableSubWrapper(), rsub);
}
public long _checkcountdown() throws Exception {
if (!_cachemode) { 
return _countdownmillis;};
int _eventindex = _currenteventindex();
if (_scheduleini._getvalue("EVENT_"+BA.NumberToString(_eventindex),"Status","").equals("Stop")) { 
// the event length is stored in minutes
long _length = (long) (Double.parseDouble(_scheduleini._getvalue("EVENT_"+BA.NumberToString(_eventindex),"Length",BA.NumberToString(0)))*60.0*1000.0);
long _starttime = DateTime.TimeParse(_scheduleini._getvalue("EVENT_"+BA.NumberToString(_eventindex),"StartTime","00:00:00"));
long _remaining = _starttime+_length-DateTime.TimeParse(DateTime.Time(_clientdatetime));
_tracelog("CheckCountdown","Starting in "+DateTime.Time(_remaining));
return _remaining;
 };
_tracelog("CheckCountdown","Starting in "+BA.NumberToString(0));
return 0L;
}
public String  _checkdatetime() throws Exception {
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
long _calculated = DateTime.getNow()+_delta;
_tracelog("CheckDateTime","Calculated date of the client: "+dateutils._tickstostring(getActivityBA(),_calculated));
if (_calculated<_clienttime) { 
_tracelog("CheckDateTime","WARNING! The calculated date of the client is less than the previous date: "+dateutils._tickstostring(getActivityBA(),_clienttime));
 };
if (DateTime.getNow()>_devicetime) { 
_devicetime = DateTime.getNow();
_tracelog("CheckDateTime","Device UTC time is longer than saved time");
 }else {
_tracelog("CheckDateTime","Device time is less than saved time");
 };
_tracelog("CheckDateTime","Set saved device time: "+dateutils._tickstostring(getActivityBA(),_devicetime));
_settingsstore._putencrypted("DeviceDateTime",_devicetime,_storetag);
if (_devicetime<_mindate) { 
_tracelog("CheckDateTime","WARNING! Previous device date is less than the minimum date: "+dateutils._tickstostring(getActivityBA(),_mindate));
 };
_clientdatetime = _calculated;
_deltadatetime = _delta;
_offlinetime = BA.ObjectToLongNumber(_settingsstore._getencrypted("OfflineTime",_defaultvalue,_storetag));
_statustimer.setEnabled(true);
_clocktimer.setEnabled(true);
return "";
}
// strips the scheme, slashes and colons from a URL
public String  _urltokey(String _url) throws Exception {
return _url.replace("https","").replace("http","").replace("/","").replace(":","");
}
// watchdog: checks that playback is running and progressing, otherwise reinitializes the player
public String  _checktimer_tick() throws Exception {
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
if (_notplayingchecks==0) { 
_notplayingchecks = 1;
_checktimer.setInterval(5000L);
_checktimer.setEnabled(true);
_tracelog("CheckTimer_Tick","Player not in PLAYING. Recheck in 5 seconds");
return "";
 };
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
if (_position<_lastplayposition) { 
_lastplayposition = _position;};
if (_duration>0L && _duration-_position<3000L) { 
_lastplayposition = _position;
_notplayingchecks = 0;
_noprogresschecks = 0;
_checktimer.setInterval(30000L);
_checktimer.setEnabled(true);
_tracelog("CheckTimer_Tick","Track near end. Recheck in 30 seconds");
return "";
 };
if (_position>_lastplayposition+500L) { 
_lastplayposition = _position;
_notplayingchecks = 0;
_noprogresschecks = 0;
_checktimer.setInterval(30000L);
_checktimer.setEnabled(true);
_tracelog("CheckTimer_Tick","Progress OK. Recheck in 30 seconds");
return "";
 };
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
// True while the active player plays its track. MainTimer_Tick, Player_Ready and Player_Ended ask
// it, and CallSub "Playing" answers with it.
public boolean  _playing() throws Exception{
return _getactiveplayer()._isplaying();
}
// True while a player holds a loaded track that does not play: a track that is ready but was held
// back (a countdown ran or another track played), or a paused one. Player_Ended then starts it.
public boolean  _paused() throws Exception{
return _mainplayer._isready() || _adplayer._isready() || _iadplayer._isready();
}
// True while any player is loading, ready or playing, that is, not all three are stopped.
public boolean  _isanyplayeractive() throws Exception{
return __c.Not(_mainplayer._isstopped() && _adplayer._isstopped() && _iadplayer._isstopped());
}
// Player index of a play type, as _getactiveplayer reads it: 1 the ad player, 2 the iad player, 0
// the main player for music and ad hoc tracks.
public int  _playerindexof(int _playtype) throws Exception{
if (_playtype==_play_type_ad) { 
return (int) (1);};
if (_playtype==_play_type_iad) { 
return (int) (2);};
return (int) (0);
}
// Starts the track that is ready on the active player (LoadNextTrack loaded it, Player_Ready
// announced it), or else the ready track of another player. The other players stop, so only one
// track is on air and an interrupting ad cuts the music.
// A new track is recorded in the play history, an ad leaves the ad queue, a schedule track saves its
// play index, and the _isadplaying lock is released so the next track can be fetched.
public String  _playnext() throws Exception{
String _subname = "";
com.syverel.rbox.audioplayer[] _players = null;
com.syverel.rbox.audioplayer _p = null;
int _i = 0;
_subname = "PlayNext";
if (_state==_state_off) { 
_tracelog(_subname,"Track start canceled. The player is off");
return "";
 };
_players = new com.syverel.rbox.audioplayer[]{_mainplayer,_adplayer,_iadplayer};
_p = _getactiveplayer();
// The active player already plays its track: there is nothing new to start.
if (_p._isplaying()) { 
return "";};
if (__c.Not(_p._isready())) { 
// A load still running finishes first; Player_Ready calls PlayNext again.
if (_p._isloading()) { 
return "";};
_p = null;
for (_i = 0; _i <= 2; _i++) {
if (_players[_i]._isready()) { 
_activeplayerindex = _i;
_p = _players[_i];
break;
 };
}
if (_p==null) { 
// A track that failed to load leaves the track on air to its player, which is active again.
for (_i = 0; _i <= 2; _i++) {
if (_players[_i]._isplaying()) { 
_activeplayerindex = _i;
_playingtrack = (com.syverel.rbox.rboxapp._trackdata)(_cloneobject(_players[_i]._getdata()));
_isadplaying = __c.False;
return "";
 };
}
// Nothing is ready: the lock is released so that MainTimer_Tick fetches the next track.
_tracelog(_subname,"WARNING! No track is ready to play");
_isadplaying = __c.False;
return "";
 };
 };
// The track data is the player's own copy of the loaded track.
_playingtrack = (com.syverel.rbox.rboxapp._trackdata)(_cloneobject(_p._getdata()));
_playingtrack.PlayerNumbr = _activeplayerindex;
for (_i = 0; _i <= 2; _i++) {
if (_i!=_activeplayerindex && __c.Not(_players[_i]._isstopped())) { 
_tracelog(_subname,"Player "+BA.NumberToString(_players[_i]._playernumber)+" "+_playtypename(_players[_i]._getdata().PlayType)+" "+BA.NumberToString(_players[_i]._getdata().CatalogID)+" stops");
_players[_i]._fadeandstop();
 };
}
// A track that does not know its length takes it from the player.
if (_playingtrack.Duration<=0L) { 
_playingtrack.Duration = _p._getduration();};
_p._play();
_tracelog(_subname,"Play "+_playtypename(_playingtrack.PlayType)+" "+BA.NumberToString(_playingtrack.CatalogID)+" on player "+BA.NumberToString(_p._playernumber)+". Duration "+BA.NumberToString(_playingtrack.Duration/(double)1000)+" s");
// The watchdog measures progress from the start of the new track.
_playingtrack.Position = 0L;
_lastplayposition = 0L;
_notplayingchecks = 0;
_noprogresschecks = 0;
_trackloading = __c.False;
if (_playingtrack.PlayType==_play_type_ad || _playingtrack.PlayType==_play_type_iad) { 
_currentadname = _playingtrack.Title;
// The ad has played, so its entry leaves the queue.
for (_i = 0; _i < _adqueue.getSize(); _i++) {
if (((com.syverel.rbox.rboxapp._trackdata)(_adqueue.Get(_i))).CatalogID==_playingtrack.CatalogID) { 
_adqueue.RemoveAt(_i);
break;
 };
}
 }else {
_currenttrackname = _playingtrack.Title;
 };
// The next choice from this schedule event goes on after this entry (GetPlayIndex).
if (_playingtrack.IsSavePlayIndex) { 
_saveplayindex(_playingtrack.ScheduleID,_playingtrack.EventIndex,_playingtrack.PlayIndex);};
_addhistoryentry(_playingtrack.PlayType,_playingtrack.CatalogID,_playingtrack.PlayListID,(int) (_playingtrack.Duration),_playingtrack.Descript);
// Unlock ad mode
_isadplaying = __c.False;
return "";
}
// Stores the last played entry of a schedule event, in the map that GetPlayIndex reads: schedule ID
// -> (event index -> play index).
public String  _saveplayindex(int _scheduleid,int _eventindex,int _playindex) throws Exception{
anywheresoftware.b4a.objects.collections.Map _indexes = null;
anywheresoftware.b4a.objects.collections.Map _eventindexes = null;
_indexes = new anywheresoftware.b4a.objects.collections.Map();
_indexes.Initialize();
_indexes = (anywheresoftware.b4a.objects.collections.Map) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_settingsstore._getencrypted("PlayIndex",(Object)(_indexes.getObject()),_storetag)));
_eventindexes = new anywheresoftware.b4a.objects.collections.Map();
_eventindexes.Initialize();
_eventindexes = (anywheresoftware.b4a.objects.collections.Map) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_indexes.GetDefault((Object)(_scheduleid),(Object)(_eventindexes.getObject()))));
_eventindexes.Put((Object)(_eventindex),(Object)(_playindex));
_indexes.Put((Object)(_scheduleid),(Object)(_eventindexes.getObject()));
_settingsstore._putencrypted("PlayIndex",(Object)(_indexes.getObject()),_storetag);
return "";
}
// Index (1..NumberOfEvents) of the schedule event at the current client time of day: the event
// whose StartTime..StartTime+Length holds it (an event running past midnight also holds the early
// hours); between events, the last one that started today, and before the first start of the day
// the latest event of the day (it started yesterday). 1 when the schedule has no events.
public int  _currenteventindex() throws Exception{
int _numberofevents = 0;
long _now = 0L;
int _i = 0;
long _start = 0L;
long _length = 0L;
int _started = 0;
long _startedat = 0L;
int _latest = 0;
long _latestat = 0L;
_numberofevents = (int)(Double.parseDouble(_scheduleini._getvalue("SCHEDULE","NumberOfEvents",BA.NumberToString(0))));
if (_numberofevents<=0) { 
return (int) (1);};
// Both sides go through TimeParse, so they are times of day on the same base date (as in
// CheckCountdown).
_now = DateTime.TimeParse(DateTime.Time(_clientdatetime));
for (_i = 1; _i <= _numberofevents; _i++) {
try { 
_start = DateTime.TimeParse(_scheduleini._getvalue("EVENT_"+BA.NumberToString(_i),"StartTime","00:00:00"));
// Length is in minutes
_length = (long) (Double.parseDouble(_scheduleini._getvalue("EVENT_"+BA.NumberToString(_i),"Length",BA.NumberToString(0)))*60.0*1000.0);
 } 
       catch (Exception e) {
			ba.setLastException(e);
_tracelog("CurrentEventIndex","WARNING! Event "+BA.NumberToString(_i)+": "+__c.LastException(getActivityBA()).getMessage());
continue;
 };
if ((_now>=_start && _now<_start+_length) || (_now+DateTime.TicksPerDay>=_start && _now+DateTime.TicksPerDay<_start+_length)) { 
return _i;};
if (_start<=_now && (_started==0 || _start>=_startedat)) { 
_started = _i;
_startedat = _start;
 };
if (_latest==0 || _start>=_latestat) { 
_latest = _i;
_latestat = _start;
 };
}
if (_started>0) { 
return _started;};
if (_latest>0) { 
return _latest;};
return (int) (1);
}
// True when the music cache holds a usable copy of _fn: the file is in the cache folder and larger
// than 10000 bytes (LoadNextTrack and DownloadTimer_Tick treat smaller files as broken). The cache
// map follows the folder: a file found on disk gets its entry, a missing file loses it.
public boolean  _isfileavailable(String _fn) throws Exception{
if (_fn==null || (_fn).equals("")) { 
return __c.False;};
if (__c.File.Exists(_cachedir,_fn)==__c.False) { 
if (_cachemap.ContainsKey((Object)(_fn))) { 
_removefromcachemap(_fn);};
return __c.False;
 };
if (_cachemap.ContainsKey((Object)(_fn))==__c.False) { 
_refreshfilemeta(_fn);
_cachesize = _cachemap.getSize();
 };
return __c.File.Size(_cachedir,_fn)>10000L;
}
// Drops the cache map entry of _fn, if there is one, and keeps _cachesize equal to the map size.
public String  _removefromcachemap(String _fn) throws Exception{
if (_cachemap.ContainsKey((Object)(_fn))) { 
_cachemap.Remove((Object)(_fn));};
_cachesize = _cachemap.getSize();
return "";
}
// Cleans a server host name as typed in the settings: blanks are dropped, a scheme such as
// "https://" and everything from the first "/", "?" or "#" on are cut, and a trailing ":" or "." goes.
// A port stays: "127.0.0.1:8443" is kept as it is, "https://www.example.com/str/" gives
// "www.example.com".
public String  _sanitizename(String _name) throws Exception{
String _s = "";
int _i = 0;
if (_name==null) { 
return "";};
_s = _name.trim().replaceAll("\\s","");
_i = _s.indexOf("://");
if (_i>-1) { 
_s = _s.substring((int) (_i+3));};
for (_i = 0; _i < _s.length(); _i++) {
if (_s.charAt(_i)==BA.ObjectToChar("/") || _s.charAt(_i)==BA.ObjectToChar("?") || _s.charAt(_i)==BA.ObjectToChar("#")) { 
_s = _s.substring((int) (0),_i);
break;
 };
}
while (_s.endsWith(":") || _s.endsWith(".")) {
_s = _s.substring((int) (0),(int) (_s.length()-1));
}
return _s;
}
// A deep copy (through B4XSerializator, as audioplayer's DeepCopy), so that changes to the copy never
// reach the original, for example a queued ad or a track held by a player.
public Object  _cloneobject(Object _o) throws Exception{
anywheresoftware.b4a.randomaccessfile.B4XSerializator _ser = null;
_ser = new anywheresoftware.b4a.randomaccessfile.B4XSerializator();
return _ser.ConvertBytesToObject(_ser.ConvertObjectToBytes(_o));
}
// Name of a play type for the trace log.
public String  _playtypename(int _playtype) throws Exception{
if (_playtype==_play_type_music) { 
return "Music";}
else if(_playtype==_play_type_ad) { 
return "Ad";}
else if(_playtype==_play_type_iad) { 
return "IAd";}
else if(_playtype==_play_type_adhoc) { 
return "AdHoc";};
return "PlayType "+BA.NumberToString(_playtype);
}
// Name of a play mode for the trace log, e.g. "Request data AUTO".
public String  _playmodename(int _mode) throws Exception{
if (_mode==_play_mode_automatically) { 
return "AUTO";}
else if(_mode==_play_mode_manually) { 
return "MANUAL";};
return "MODE "+BA.NumberToString(_mode);
}
// Watchdog (CheckTimer_Tick): every player that is not stopped is stopped, which releases and sets
// up its media player again; the tracks, the gain and the track lock are reset, so that the playback
// scheduled next (SchedulePlayback) starts clean on the main player.
public String  _reinitializeplayer() throws Exception{
_tracelog("ReinitializePlayer","Players reinitialization");
if (__c.Not(_mainplayer._isstopped())) { 
_mainplayer._stop();};
if (__c.Not(_adplayer._isstopped())) { 
_adplayer._stop();};
if (__c.Not(_iadplayer._isstopped())) { 
_iadplayer._stop();};
_activeplayerindex = 0;
_playingtrack.Initialize();
_queuedtrack.Initialize();
_gain = 0;
_lastplayposition = 0L;
_trackloading = __c.False;
_isadplaying = __c.False;
return "";
}
// Starts playback again in _ms (after ReinitializePlayer). The state goes back to START, so that
// MainTimer_Tick leaves playback alone meanwhile, the track lock is taken as in Play, and the GetNext
// timer then asks the server in the current play mode (GetNext turns the state on again; in cache
// mode MainTimer_Tick then picks the track from the schedule).
public String  _scheduleplayback(long _ms) throws Exception{
if (_state==_state_off) { 
_tracelog("SchedulePlayback","The player is off");
return "";
 };
_tracelog("SchedulePlayback","Playback restarts in "+BA.NumberToString(_ms/(double)1000)+" s");
_state = _state_start;
_isadplaying = __c.True;
_schedulenextin(_ms);
return "";
}
// Arms the GetNext timer: GetNextTimer_Tick asks the server again in the current play mode after
// _delaymillis. Disabling first restarts the interval from now.
public String  _schedulenextin(long _delaymillis) throws Exception{
_tracelog("ScheduleNextIn",BA.NumberToString(DateTime.GetMinute(_delaymillis))+"m"+" "+BA.NumberToString(DateTime.GetSecond(_delaymillis))+"s at "+DateTime.Time(_clientdatetime+_delaymillis));
_getnexttimer.setEnabled(__c.False);
// A zero or negative delay still fires after 1 ms.
if (_delaymillis<1) { 
_delaymillis = (long) (1);};
_getnexttimer.setInterval(_delaymillis);
_getnexttimer.setEnabled(__c.True);
return "";
}
// Arms the ads timer: AdsTimer_Tick fetches the ads schedule after _delaymillis. Disabling first
// restarts the interval from now.
public String  _scheduleadsin(long _delaymillis) throws Exception{
_tracelog("ScheduleAdsIn",BA.NumberToString(DateTime.GetMinute(_delaymillis))+"m"+" "+BA.NumberToString(DateTime.GetSecond(_delaymillis))+"s at "+DateTime.Time(_clientdatetime+_delaymillis));
_adtimer.setEnabled(__c.False);
if (_delaymillis<1) { 
_delaymillis = (long) (1);};
_adtimer.setInterval(_delaymillis);
_adtimer.setEnabled(__c.True);
return "";
}
// Hands playback over to the server in the given play mode: GetNext asks for the next data (a
// streamed track, or the cache mode settings).
public String  _setplaymode(int _mode) throws Exception{
_tracelog("SetPlayMode","Play mode "+_playmodename(_mode));
_getnext(_mode);
return "";
}

	// ===== Get Next Track =====
	public String _getnexttrack() throws Exception{
		// => Out
		if(_state == _state_off) {
			return "";
		}
		
		// => In
		if(_cachemode) {
			if(_isadplaying) {
				// ignore, ad is already running	
				if(!_scheduleini._hasentries()) return "";
			} else {
				// Lock ad mode
				_isadplaying = true;
				
				if(!_scheduleini._hasentries()) {
					// Emergency procedure if no programming
					_loadschedule();
					_loadads();
					_setplaymode(_play_mode_automatically);
					return "";
				}	
			}
		} else {
			if(_isadplaying) return "";// Ignore next track
			_isadplaying = true;
		}	
		
		// => Play ad
		if(_adqueue.getSize() > 0) {
			// Get Ad
			_trackdata track = (_trackdata)_cloneobject(_adqueue.Get(0));	
			_tracelog("GetNextTrack", BA.NumberToString(_adqueue.getSize()) + " ads in queue");
			// Load schedule volumes
			_loadscheduleeventsettings();
			_loadnexttrack(track);
			return "";
		} 
		
		// => Wait
		_countdownmillis = _checkcountdown();
		if(_countdownmillis > 0) {
			// Unlock ad mode
			_isadplaying = false;
			return "";
		}
				
		if(!_cachemode) {
			_setplaymode(_play_mode_automatically);
			return "";
		}
		
		_tracelog("GetNextTrack", "Getting a track from a schedule");
		// => Get current event
		int eventIndex = _currenteventindex();
		
		// => Load schedule volumes
		_loadscheduleeventsettings();

		// => Total tracks
		int trackCount = (int)Double.parseDouble(_scheduleini._getvalue("EVENT_" + BA.NumberToString(eventIndex), "NumberOfEntries", 
			BA.NumberToString(0)));
		
		if(trackCount == 0) {
			_tracelog("GetNextTrack", "WARNING! The current event " + BA.NumberToString(eventIndex) + " has no tracks");
			// Unlock ad mode
			_isadplaying = false;
			return "";
		}  
		
		// Get the current play index
		int scheduleId = (int)Double.parseDouble(_scheduleini._getvalue("SCHEDULE", "ID", BA.NumberToString(0)));
		int playIndex = _getplayindex(scheduleId, eventIndex);
		
		// Correct the play index
		playIndex++;
		if(playIndex > trackCount) playIndex = 1;
		
		// => Build track
		_trackdata track = (_trackdata)_cloneobject(_buildtrack(_scheduleini, eventIndex, playIndex, true));
		
		// => Get next track
		// Check for file	
		if (!track.FileName.equals("") && File.Exists(track.Dir, track.FileName)) { 
			// => Play new track
			_playingtrack = (_trackdata)_cloneobject(track);
			_loadnexttrack(track);
			return "";
		} else {
			// => Online mode?
			if(!_cachemode) {
				// Try again
				_playingtrack = (_trackdata)_cloneobject(track);
				_loadnexttrack(track);
				return "";
			}
			
			// => Search for suitable track from cache folder
			if(!_connected) {
				// Try again
				_playingtrack = (_trackdata)_cloneobject(track);
				_loadnexttrack(track);
				return "";
			} else {
				if(_cachesize == 0) {
					if(_connected){
						_statusmessage = "No internet. Empty cache";
					} else {
						_statusmessage = "Please wait...";
					}
					return "";
				} else {
					
					//If files exist in cache
					_tracelog("GetNextTrack", "Search for random tracks from the current event...");
					
					List tracks = new List();
					tracks.Initialize();
					
					// => Search for tracks from current event
					for(int ixTrack = 1; ixTrack<=trackCount; ixTrack++) {
						_trackdata track1 = (_trackdata)_cloneobject(_buildtrack(_scheduleini, eventIndex, ixTrack, false));
						
						// Check for file
						if(File.Exists(track1.Dir, track1.FileName)){
							tracks.Add(track1);
						}
					}          
				
					if(tracks.getSize() > 0){
						_tracelog("GetNextTrack", "Found " + BA.NumberToString(tracks.getSize()) + " tracks. Choose random");
						_trackdata randomTrack = (_trackdata)tracks.Get(Common.Rnd(0, tracks.getSize() - 1));
						_loadnexttrack(randomTrack);
						return "";
					}
					
					// => Search for tracks in schedule
					_tracelog("GetNextTrack", "Search for random tracks from the current schedule...");
	
					List listOfTracks = new List();
					listOfTracks.Initialize();
			
					int numberOfEvents = (int)Double.parseDouble(_scheduleini._getvalue("SCHEDULE", "NumberOfEvents", 
						BA.NumberToString(0)));
					
					for(int ixEvent=1; ixEvent<=numberOfEvents; ixEvent++){
						trackCount = (int)Double.parseDouble(_scheduleini._getvalue("EVENT_" + BA.NumberToString(ixEvent), "NumberOfEntries", 
							BA.NumberToString(0)));
						for(int ixTrack = 1; ixTrack<=trackCount; ixTrack++){	
							_trackdata track2 = (_trackdata)_cloneobject(_buildtrack(_scheduleini, ixEvent, ixTrack, false));
							
							// Check for file	
							if(File.Exists(track2.Dir, track2.FileName)){
								listOfTracks.Add(track2);
							}
						}	
					}   
					
					if(listOfTracks.getSize() > 0){
						_tracelog("GetNextTrack", "Found " + BA.NumberToString(listOfTracks.getSize()) + " tracks. Choose random");
						_loadnexttrack((_trackdata)listOfTracks.Get(Common.Rnd(0, listOfTracks.getSize() - 1)));
						return "";
					} else {
						_tracelog("GetNextTrack", "WARNING! There are no suitable tracks in the cache");
						// Unlock ad mode
						_isadplaying = false;
						return "";
					}
				}
			}
		}
	}

	// Get Play Index
	public int _getplayindex(int scheduleId, int eventIndex) throws Exception {
		Map defaultIndexes = new Map();
		defaultIndexes.Initialize();
		Map indexes = (Map)AbsObjectWrapper.ConvertToWrapper(new Map(),
			(java.util.Map)_settingsstore._getencrypted("PlayIndex", defaultIndexes.getObject(), _storetag));
		Map defaultEventIndexes = new Map();
		defaultEventIndexes.Initialize();
		Map eventIndexes = (Map)AbsObjectWrapper.ConvertToWrapper(new Map(),
			(java.util.Map)indexes.GetDefault(scheduleId, defaultEventIndexes.getObject()));
		return (int)BA.ObjectToNumber(eventIndexes.GetDefault(eventIndex, 0));
	}
	
	public String _schedulein(long delayMillis) throws Exception {
		_tracelog("GetScheduleIn", BA.NumberToString(DateTime.GetMinute(delayMillis)) + "m" + " " +
			BA.NumberToString(DateTime.GetSecond(delayMillis)) + "s at " + DateTime.Time(_clientdatetime + delayMillis));
		_scheduletimer.setEnabled(false);
		if(delayMillis < 1) delayMillis = 1;
		_scheduletimer.setInterval(delayMillis);
		_scheduletimer.setEnabled(true);
		return "";
	}

	public _trackdata _buildtrack(inidata schedule, int eventIndex, int playIndex, boolean isSavePlayIndex) throws Exception{		
		_trackdata track = new _trackdata();
		track.Initialize();
		
		track.ScheduleID = (int)Double.parseDouble(schedule._getvalue("SCHEDULE", 
			"ID", BA.NumberToString(0)));
		track.EventIndex = eventIndex;
		track.PlayIndex = playIndex;
		track.IsSavePlayIndex = isSavePlayIndex;
		track.PlayListID = (int)Double.parseDouble(schedule._getvalue("EVENT_" + BA.NumberToString(eventIndex),
			"PlaylistID" + BA.NumberToString(playIndex), BA.NumberToString(0)));
		track.CatalogID = (int)Double.parseDouble(schedule._getvalue("EVENT_" + BA.NumberToString(eventIndex),
			"CatalogID" + BA.NumberToString(playIndex), BA.NumberToString(0)));
		track.Duration = (long)(Double.parseDouble(schedule._getvalue("EVENT_" + BA.NumberToString(eventIndex), 
			"Length" + BA.NumberToString(playIndex), BA.NumberToString(0))) * 1000.0);   
		track.Title = schedule._getvalue("EVENT_" + BA.NumberToString(eventIndex),
			"Title" + BA.NumberToString(playIndex), "") + " - Catalog ID: " +
			schedule._getvalue("EVENT_" + BA.NumberToString(eventIndex),
			"CatalogID" + BA.NumberToString(playIndex),"");
		String pid = schedule._getvalue("EVENT_" + BA.NumberToString(eventIndex),
			"Pid" + BA.NumberToString(playIndex),"");
		String uid = schedule._getvalue("EVENT_" + BA.NumberToString(eventIndex),
			"Uid" + BA.NumberToString(playIndex),"");
		track.Url = "https://" + _host + "/rsc/module/syverel/play/get/authTrack.cfm/playlistTrack_iid." + pid + "/uuid." + uid;
		track.Gain = Double.parseDouble(schedule._getvalue("EVENT_" + BA.NumberToString(eventIndex), 
			"Gain" + BA.NumberToString(playIndex), BA.NumberToString(0)));
		track.Dir = _cachedir;
		track.FileName = BA.NumberToString(track.CatalogID);
		return track;
	}
	
	/* 	
	* Check tracks from specific event, remove cached tracks whose file is older than their 'EncodingDateTime'
	* Takes into account the number of files and their duration (in case we need less)
	* Returns the list of tracks for downloading 
	*/ 
	public List _gettracksfromevent(inidata scheduleIni, int eventIndex, int playIndex, int tracksRequired, long totalDuration,
		boolean tracksMode) throws Exception{
		// Progress
		_cleaning = true;
		long started = DateTime.getNow();
	
		// Tracks from event
		List tracks = new List();
		tracks.Initialize();
		
		// Added
		int added = 0;	
		int cachedCount = 0;
		int eventCount = (int)Double.parseDouble(scheduleIni._getvalue("EVENT_" + BA.NumberToString(eventIndex), "NumberOfEntries", BA.NumberToString(0)));
		if (eventCount <= 0) {
			_tracelog("GetTracksFromEvent", "Event=" + BA.NumberToString(eventIndex) + ". " + "No entries");
			_cleaning = false;
			return tracks;
		}	
		// Calculate cached count
		for (int ixTrack = 1; ixTrack<=eventCount; ixTrack++){
			_trackdata track = _buildtrack(scheduleIni, eventIndex, ixTrack, false);
			
			if(_cachemap.ContainsKey(track.FileName)) {
				cachedCount++;
			}
		}
		// Loop through tracks in event		
		int start = playIndex; // current index in playlist
		int finish = start + eventCount - 1; // last index to check
		long estimatedSize = 0;
		int existingTracks = 0;
		for (int ixTrack = start; ixTrack<=finish; ixTrack++){
			// Check if tracksRequired filled
			if(tracksRequired != 0 && (added >= tracksRequired)) {
				// Return calculated tracks
				break;
			}
			
			// Check if we already filled playlist with enough tracks
			if(totalDuration != 0 && (estimatedSize >= totalDuration)) {
				// Return calculated tracks
				break;
			}
		
			// Wrap the index around the event's entries
			int index = (ixTrack - 1) % eventCount + 1;
			
			// Take the track
			_trackdata track = (_trackdata)_cloneobject(_buildtrack(scheduleIni, eventIndex, index, false));
			
			// Check in cache
			if (!_isfileavailable(track.FileName)) {
				// Add to queue						
				tracks.Add(track);
				
				// => Update total size
				estimatedSize = estimatedSize + track.Duration;
				
				// => Update added size
				added++;
				
				// => Next field
				continue;
			} else {
				// Check modified timestamp 
				String encodingDateTime = scheduleIni._getvalue("EVENT_" + BA.NumberToString(eventIndex), "EncodingDateTime" + BA.NumberToString(index), "");
				if (encodingDateTime.equals("")) {
					// Count as existing
					if(tracksMode) {
						existingTracks++;
						estimatedSize = estimatedSize + track.Duration;
						added++;
					}
					
					// => Next field
					continue;	
				}
				String[] splittedDateTime = Regex.Split(" ", encodingDateTime);
				if(splittedDateTime.length < 2) {
					// Count as existing
					if(tracksMode) {
						existingTracks++;
						estimatedSize = estimatedSize + track.Duration;
						added++;
					}
					
					// => Next field
					continue;	
				}
				long fileEncoded = DateTime.DateTimeParse(splittedDateTime[0], splittedDateTime[1]);
				long fileModified = _getfilelastmodified(track.FileName);
				if(fileModified < fileEncoded) {
					_tracelog("GetTracksFromEvent", "Track " + BA.NumberToString(track.CatalogID) + " will be replaced");
					
					try{ 
						File.Delete(_cachedir, track.FileName);
					} catch(Exception e) {
						ba.setLastException(e);
						_tracelog("GetTracksFromEvent", "WARNING! " + Common.LastException(getActivityBA()).getMessage());
					}
					
					_removefromcachemap(track.FileName);
					
					// Update cache size
					_cachesize = _cachemap.getSize();
					
					// => Update total size
					estimatedSize = estimatedSize + track.Duration;
					
					// => Update added size
					added++;
					
					// Add track
					tracks.Add(track);					
				} else {
					if(tracksMode) {
						existingTracks++;
						estimatedSize = estimatedSize + track.Duration;
						added++;
					} 
				}				 
			}			
		}
		_tracelog("GetTracksFromEvent", "Event=" + BA.NumberToString(eventIndex) + ". " + "TotalTracks=" + BA.NumberToString(eventCount));
		_tracelog("GetTracksFromEvent", "Event=" + BA.NumberToString(eventIndex) + ". " + "CachedTracks=" + BA.NumberToString(cachedCount));
		_tracelog("GetTracksFromEvent", "Event=" + BA.NumberToString(eventIndex) + ". " + "RequiredTracks=" + BA.NumberToString(added));
		_tracelog("GetTracksFromEvent", "Event=" + BA.NumberToString(eventIndex) + ". " + "ExistingTracks=" + BA.NumberToString(existingTracks));
		_tracelog("GetTracksFromEvent", "Event=" + BA.NumberToString(eventIndex) + ". " + "AddedTracks=" + BA.NumberToString(tracks.getSize()));
		long done = DateTime.getNow();
		_tracelog("GetTracksFromEvent", "Done in " + BA.NumberToString(done - started) + " ms");
		_cleaning = false;
		return tracks;
	}
	
	/* Check for updates */ 
	
	public void _getupdate() throws Exception {
		new ResumableSub_GetUpdate(this).resume(ba, null);
	}

	/* Get UTC date and time */
	
	public Common.ResumableSubWrapper _getutcdatetime() throws Exception{
		ResumableSub_GetUTCDateTime res = new ResumableSub_GetUTCDateTime(this);
		res.resume(ba, null);
		return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), res);
	}

	public String _computemd5(String input) throws Exception{
		_javahelper = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), this);
		return BA.ObjectToString(_javahelper.RunMethod("getMD5", new Object[]{input}));
	}

    public String _initialize(BA ba) throws Exception {
        innerInitialize(ba);
        _tracelogdata.Initialize();
        JavaObject _jo = null;

        _tracelog("Initialize", "BEGIN");
        _jo = new anywheresoftware.b4j.object.JavaObject();
        _jo.InitializeStatic("java.util.Locale").RunMethod("setDefault", new Object[]{_jo.GetField("US")});

        anywheresoftware.b4a.keywords.Common.DateTime.setDateFormat("MM/dd/yyyy");
        anywheresoftware.b4a.keywords.Common.DateTime.setTimeFormat("HH:mm:ss");
        anywheresoftware.b4a.keywords.Common.DateTime.SetTimeZone(0);

        _ttlparam = Phone.GetSettings("android_id");

        _appname = anywheresoftware.b4a.keywords.Common.Application.getLabelName();
        _appversion = anywheresoftware.b4a.keywords.Common.Application.getVersionCode();
        _storetag = _ttlparam;
        new RootCmd();
        _hasroot = RootCmd.haveRoot();
        _ttlparam = Phone.GetSettings("android_id");
        _osversion = "Android " + BA.NumberToString(Phone.getSdkVersion());

        _internaldir = anywheresoftware.b4a.keywords.Common.File.getDirInternal();
        _internalcachedir = anywheresoftware.b4a.keywords.Common.File.getDirInternalCache();

        _settingsstore._initialize(this.ba, _internaldir, "Db");

        anywheresoftware.b4a.keywords.Common.DateTime.ListenToExternalTimeChanges(this.ba);

        _host = BA.ObjectToString(_settingsstore._getencrypted("Host", "www.streaming.example", _storetag));
        _host = _sanitizename(_host);
        _settingsstore._putencrypted("Host", _host, _storetag);
        _deviceid = BA.ObjectToString(_settingsstore._getencrypted("DeviceId", "", _storetag));
        _token = BA.ObjectToString(_settingsstore._getencrypted("Token", "", _storetag));

        _mainplayer._initialize(this.ba, "Player", this);
        _adplayer._initialize(this.ba, "Player", this);
        _iadplayer._initialize(this.ba, "Player", this);
        // The player number becomes part of each player's temporary file name (see
        // _loadnexttrack). Each player decrypts into its own file, so one player cannot overwrite
        // the file another is playing.
        _mainplayer._playernumber = 1;
        _adplayer._playernumber = 2;
        _iadplayer._playernumber = 3;
        _adqueue.Initialize();
        _downloadlist.Initialize();
        _historylist1.Initialize();
        _historylist2.Initialize();
        _cachemap.Initialize();

        _scheduleini._initialize(this.ba, "");
        _adsini._initialize(this.ba, "");

        _cachedir = anywheresoftware.b4a.keywords.Common.File.Combine(_internaldir, "Music");
        _adsdir = anywheresoftware.b4a.keywords.Common.File.Combine(_internaldir, "Ads");
        if (anywheresoftware.b4a.keywords.Common.File.Exists(_cachedir, "") == false) {
            anywheresoftware.b4a.keywords.Common.File.MakeDir(_cachedir, "");
        }
        if (anywheresoftware.b4a.keywords.Common.File.Exists(_adsdir, "") == false) {
            anywheresoftware.b4a.keywords.Common.File.MakeDir(_adsdir, "");
        }
        _tracelogenabled = BA.ObjectToBoolean(_settingsstore._getencrypted("TraceLog", false, _storetag));
        _cachemode = BA.ObjectToBoolean(_settingsstore._getencrypted("SafMode", false, _storetag));

        _historylist1 = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                (java.util.List) _settingsstore._getencrypted("HistoryList1", _historylist1.getObject(), _storetag));
        _historylist2 = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                (java.util.List) _settingsstore._getencrypted("HistoryList2", _historylist2.getObject(), _storetag));
        _tracelogdata = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                (java.util.List) _settingsstore._getencrypted("TraceLogData", _tracelogdata.getObject(), _storetag));

        _adsvolume = (int) BA.ObjectToNumber(_settingsstore._getencrypted("VolumeAds", (int) 10, _storetag));
        _musicvolume = (int) BA.ObjectToNumber(_settingsstore._getencrypted("VolumeMusic", (int) 10, _storetag));
        _subscriptionenddate = BA.ObjectToLongNumber(_settingsstore._getencrypted("SubscriptionEndDate", (int) (0), _storetag));
        _channels = (int) BA.ObjectToNumber(_settingsstore._getencrypted("Channels", (int) (4), _storetag));
        _gainenabled = BA.ObjectToBoolean(_settingsstore._getencrypted("GainEnabled", true, _storetag));
        _cachesize = _cachemap.getSize();

        _playhistorytimer.Initialize(this.ba, "PlayHistoryTimer", 10000);
        _getnexttimer.Initialize(this.ba, "GetNextTimer", 10000);

        _adtimer.Initialize(this.ba, "AdsTimer", 10000);
        _scheduletimer.Initialize(this.ba, "ScheduleTimer", 10000);
        _clocktimer.Initialize(this.ba, "MainTimer", 1000);
        _checktimer.Initialize(this.ba, "CheckTimer", 30000);
        _downloadtimer.Initialize(this.ba, "DownloadTimer", 1000);
        _statustimer.Initialize(this.ba, "StatusTimer", 1000);
        _tracelogtimer.Initialize(this.ba, "TracelogTimer", 10000);
        _tracelog("Initialize", "TTLParam=" + _ttlparam);
        _playingtrack.Initialize();
        _queuedtrack.Initialize();
        _checkdatetime();
        _play(_play_mode_automatically);
        _playhistorytimer.setEnabled(true);
        _clocktimer.setEnabled(true);
        _tracelogtimer.setEnabled(true);
        _tracelog("Initialize", "END → calling Play(AUTO)");
        return "";
    }

    public boolean _istrackqueued(int _trackid, List _queue) throws Exception {
        int _i = 0;
        if (_queuedtrack.CatalogID == _trackid) { return true; }
        if (_playingtrack.CatalogID == _trackid) { return true; }

        final int _size = _queue.getSize();
        for (_i = 0; _i < _size; _i++) {
            if (_trackid == ((_trackdata) _queue.Get(_i)).CatalogID) { return true; }
        }
        return false;
    }

    /**
     * Fills _cachemap lazily. A file that is neither mapped nor on disk gives 0. This relies on
     * _refreshfilemeta adding an entry for _fn, because otherwise Get returns null here.
     */
    public long _getfilelastmodified(String _fn) throws Exception {
        if (_cachemap.ContainsKey((Object) (_fn)) == false) {
            if (anywheresoftware.b4a.keywords.Common.File.Exists(_cachedir, _fn) == false) {
                return 0;
            }
            _refreshfilemeta(_fn);
        }
        return ((_filemeta) _cachemap.Get((Object) (_fn))).LastModified;
    }

    public String _loadads() throws Exception {
        String _data = "";
        inidata _ini = null;

        if (_settingsstore._containskey("Ads") == false) {
            _tracelog("LoadAds", "The saved ads schedule does not exist");
            _scheduleadsin((long) (0));
        }
        else {
            _data = BA.ObjectToString(_settingsstore._getencrypted("Ads", "", _storetag));
            _ini = new inidata();
            _ini._initialize(ba, _data);
            if (_ini._hasentries() == false) {
                _tracelog("LoadAds", "WARNING! The saved ads schedule is not ready");
                _scheduleadsin((long) (0));
            }
            else {
                _tracelog("LoadAds", "Saved ads schedule applied");
                _adsini = _ini;
                // In cache mode the ad files follow the applied ads schedule (CreateAdsDownloadList runs inside it).
                if (_cachemode) { _createdownloadlist(); }
            }
        }
        return "";
    }

    public String _loadnexttrack(_trackdata _tmptrack) throws Exception {
        long _size = 0L;
        String _url = "";

        if (_state == _state_off) {
            _tracelog("LoadNext", "Track loading canceled");
            return "";
        }
        // _playingtrack stays empty until a file or stream is actually handed to a player. A
        // failed decrypt or a deleted small file therefore leaves no current track.
        _playingtrack.Initialize();
        _tracelog("LoadNext", "Load " + _playtypename(_tmptrack.PlayType) + " file " + BA.NumberToString(_tmptrack.CatalogID));
        // Each play type has its own player, which becomes the active one: ads the ad player,
        // interrupting ads the iad player, music and ad hoc tracks the main player.
        _activeplayerindex = _playerindexof(_tmptrack.PlayType);
        if (_tmptrack.PlayType == _play_type_music) {
            _tmptrack.Volume = (int) (_adjustvolume((int) (_currentmusicvolume * 10), _tmptrack.Gain));
            _tmptrack.IsFadeOut = anywheresoftware.b4a.keywords.Common.True;
        }
        else {
            _tmptrack.Volume = (int) (_adjustvolume((int) (_currentadsvolume * 10), _tmptrack.Gain));
        }
        if (_tmptrack.FileName.length() > 0) {
            if (anywheresoftware.b4a.keywords.Common.File.Exists(_tmptrack.Dir, _tmptrack.FileName)) {
                _size = anywheresoftware.b4a.keywords.Common.File.Size(_tmptrack.Dir, _tmptrack.FileName);
                if (_size > 10000L) {
                    // Ad hoc tracks and very large files are played as they are
                    if (_tmptrack.PlayType == _play_type_adhoc || _size > 10000000L) {
                        _tracelog("LoadNext", "Load " + _playtypename(_tmptrack.PlayType) + " File " + _tmptrack.FileName);
                        _playingtrack = (_trackdata) (_cloneobject(_tmptrack));
                        _getactiveplayer()._loadfile(_playingtrack);
                        return "";
                    }
                    else {
                        // Other cached files are decrypted into a temporary file first
                        _tmptrack.TempDir = _internalcachedir;
                        // The temp name is the android_id followed by the active player's
                        // number, for example "<id>1" for the main player. The file is overwritten
                        // on each load, not appended.
                        _tmptrack.TempFileName = _ttlparam + BA.NumberToString(_getactiveplayer()._playernumber);
                        try {
                            B4XEncryption _xcrypto = new B4XEncryption();
                            // The whole file is read and decrypted in memory with _storetag as the
                            // key.
                            byte[] _b = _xcrypto.Decrypt(anywheresoftware.b4a.keywords.Common.Bit.InputStreamToBytes(anywheresoftware.b4a.keywords.Common.File.OpenInput(_tmptrack.Dir, _tmptrack.FileName).getObject()), _storetag);
                            anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper _out = new anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper();
                            _out = anywheresoftware.b4a.keywords.Common.File.OpenOutput(_tmptrack.TempDir, _tmptrack.TempFileName, anywheresoftware.b4a.keywords.Common.False);
                            _out.WriteBytes(_b, (int) (0), _b.length);
                            _out.Close();
                            _playingtrack = (_trackdata) (_cloneobject(_tmptrack));
                            _getactiveplayer()._loadfile(_playingtrack);
                            return "";
                        }
                        catch (Exception e104) {
                            ba.setLastException(e104);
                            _tracelog("LoadNext", "Track " + BA.NumberToString(_tmptrack.CatalogID) + " is not decrypted and deleted. Error: " + anywheresoftware.b4a.keywords.Common.LastException(getActivityBA()).getMessage());
                            try {
                                anywheresoftware.b4a.keywords.Common.File.Delete(_tmptrack.Dir, _tmptrack.FileName);
                            }
                            catch (Exception e109) {
                                ba.setLastException(e109);
                                _tracelog("LoadNext", "WARNING! " + anywheresoftware.b4a.keywords.Common.LastException(getActivityBA()).getMessage());
                            }
                            _removefromcachemap(_tmptrack.FileName);
                            _cachesize = _cachemap.getSize();
                        }
                    }
                }
                else {
                    _tracelog("LoadNext", "WARNING! Small " + _playtypename(_tmptrack.PlayType) + " file " + _tmptrack.FileName + ". FileSize: " + BA.NumberToString(_size));
                    try {
                        _tracelog("LoadNext", "Deleting a file");
                        anywheresoftware.b4a.keywords.Common.File.Delete(_tmptrack.Dir, _tmptrack.FileName);
                    }
                    catch (Exception e118) {
                        ba.setLastException(e118);
                        _tracelog("LoadNext", "WARNING! " + anywheresoftware.b4a.keywords.Common.LastException(getActivityBA()).getMessage());
                    }
                    _removefromcachemap(_tmptrack.FileName);
                    _cachesize = _cachemap.getSize();
                }
            }
        }
        if (_connected) {
            _tracelog("LoadNext", "WARNING! Player offline. Stream playback is not possible");
            _statusmessage = "Offline. Streaming not possible";
            _stopplayback();
            _schedulenextin((long) (15000));
        }
        else {
            if ((_tmptrack.Url).equals("")) {
                _tracelog("LoadNext", "WARNING! Track url Not set. Stream playback is not possible");
                _statusmessage = "Please wait...";
                _stopplayback();
                _schedulenextin((long) (15000));
            }
            else {
                _url = _tmptrack.Url;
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
                _playingtrack = (_trackdata) (_cloneobject(_tmptrack));
                _getactiveplayer()._loadstream(_playingtrack);
            }
        }
        return "";
    }

    public void _loadschedule() throws Exception {
        new ResumableSub_LoadSchedule(this).resume(ba, null);
    }

    public void _maintimer_tick() throws Exception {
        new ResumableSub_MainTimer_Tick(this).resume(ba, null);
    }

    // Returns the player that belongs to the active player index
    public audioplayer _getactiveplayer() throws Exception {
        if (_activeplayerindex == 1) {
            return _adplayer;
        }
        if (_activeplayerindex == 2) {
            return _iadplayer;
        }
        return _mainplayer;
    }

    public String _play(int _mode) throws Exception {
        _tracelog("Play", "ENTER mode=" + _playmodename(_mode));
        _state = _state_start;
        Common.CallSubDelayed(ba, main.getObject(), "Playing");
        _isadplaying = true;
        _getnext(_mode);
        // Restart the check timer
        _checktimer.setEnabled(false);
        _checktimer.setEnabled(true);
        return "";
    }

    public void _player_ended() throws Exception {
        new ResumableSub_Player_Ended(this).resume(ba, null);
    }

	public void _scheduletimer_tick() throws Exception {
		new ResumableSub_ScheduleTimer_Tick(this).resume(ba, null);
	}

	public void _sendhistory() throws Exception {
		new ResumableSub_SendHistory(this).resume(ba, null);
	}

	public String _installapk(String _filename) throws Exception {
		IntentWrapper _i = new IntentWrapper();
		if (Phone.getSdkVersion() >= 24) {
			// Newer Android versions install through a content URI from the file provider
			_i.Initialize("android.intent.action.INSTALL_PACKAGE",
					BA.ObjectToString(starter._fileprovider._getfileuri(_filename)));
			_i.setFlags(Bit.Or(_i.getFlags(), 1));
		} else {
			_i.Initialize("android.intent.action.VIEW",
					"file://" + File.Combine(starter._fileprovider._shareddir, _filename));
			_i.SetType("application/vnd.android.package-archive");
		}
		Common.StartActivity(ba, _i.getObject());
		return "";
	}

	public void _sendstatus() throws Exception {
		new ResumableSub_SendStatus(this).resume(ba, null);
	}

	public String _loadscheduleeventsettings() throws Exception {
		if (_scheduleini._hasentries()) {
			int _scheduleid = (int) Double.parseDouble(_scheduleini._getvalue("SCHEDULE", "ID",
					BA.NumberToString(0)));
			int _numberofevents = (int) Double.parseDouble(_scheduleini._getvalue("SCHEDULE", "NumberOfEvents",
					BA.NumberToString(0)));
			_tracelog("SetActualVolume",
					"ScheduleID=" + BA.NumberToString(_scheduleid) + ". NumberOfEvents="
							+ BA.NumberToString(_numberofevents));
			int _iev = _currenteventindex();
			int _ev2proceed = _numberofevents + _iev - 1;
			// Walks all events once, starting at the current one and wrapping around,
			// and takes the volumes of the first event that has entries
			for (; _iev <= _ev2proceed; _iev++) {
				int _eventnumber;
				if (_iev > _numberofevents) {
					_eventnumber = _iev - _numberofevents;
				} else {
					_eventnumber = _iev;
				}
				if ((int) Double.parseDouble(_scheduleini._getvalue("EVENT_" + BA.NumberToString(_eventnumber),
						"NumberOfEntries", BA.NumberToString(0))) > 0) {
					_currentadsvolume = (int) Double.parseDouble(_scheduleini._getvalue("EVENT_"
							+ BA.NumberToString(_eventnumber), "VolumeAds", BA.NumberToString(_adsvolume)));
					_currentmusicvolume = (int) Double.parseDouble(_scheduleini._getvalue("EVENT_"
							+ BA.NumberToString(_eventnumber), "VolumeMusic", BA.NumberToString(_musicvolume)));
					return "";
				}
			}
			return "";
		}
		_currentadsvolume = _adsvolume;
		_currentmusicvolume = _musicvolume;
		return "";
	}

	public String _prepareadsrequest() throws Exception {
		return "";
	}

	public String _statustimer_tick() throws Exception {
		// After this status the next one follows in 5 minutes. SendStatus re-arms the ads timer to one
		// minute on every call, so a longer status interval lets the ads schedule be fetched in between.
		_startstatustimer(300000L);
		_sendstatus();
		return "";
	}

	public String _stopplayback() throws Exception {
		_tracelog("Stop", "ENTER");
		_state = _state_off;
		_updatestate = _update_none;
		if (!_mainplayer._isstopped()) {
			_mainplayer._fadeandstop();
		}
		if (!_adplayer._isstopped()) {
			_adplayer._fadeandstop();
		}
		if (!_iadplayer._isstopped()) {
			_iadplayer._fadeandstop();
		}
		_gain = 0.0;
		_statusmessage = "";
		_countdowntext = "";
		_queuedtrack.Initialize();
		_playingtrack.Initialize();
		_getnexttimer.setEnabled(false);
		_adtimer.setEnabled(false);
		_scheduletimer.setEnabled(false);
		_adqueue.Clear();
		_downloadlist.Clear();
		_countdownmillis = 0L;
		_isadplaying = false;
		_playerstatus = _status_stopped;
		_sendstatus();
		_cleaning = false;
		_trackloading = false;
		return "";
	}

	public boolean _stopped() throws Exception {
		return _mainplayer._isstopped() && _adplayer._isstopped()
				&& _iadplayer._isstopped();
	}

	public void _tracelog(String _subname, String _message) throws Exception {
		new ResumableSub_TraceLog(this, _subname, _message).resume(ba, null);
	}

	public void _tracelogtimer_tick() throws Exception {
		new ResumableSub_TracelogTimer_Tick(this).resume(ba, null);
	}

	public void _update() throws Exception {
		new ResumableSub_Update(this).resume(ba, null);
	}

	public Common.ResumableSubWrapper _validatecachefastasync() throws Exception {
		ResumableSub_ValidateCacheFastAsync rsub = new ResumableSub_ValidateCacheFastAsync(this);
		rsub.resume(ba, null);
		return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
	}

	public double _adjustvolume(int _volumelevel, double _gaindb) throws Exception {
		if (!_gainenabled) {
			_tracelog("VolumeAdjustment", "Gain not set");
			return _volumelevel;
		}
		if (_gaindb == 0.0) {
			_tracelog("VolumeAdjustment", "Gain not set. Set default value: " + BA.NumberToString(-4.0));
			_gaindb = -4.0;
		}
		// Converts the gain in dB into a linear factor
		double _p = Common.Power(10.0, _gaindb / 20.0);
		long _res = (long) (_volumelevel * _p);
		_tracelog("VolumeAdjustment",
				"InputLevel " + BA.NumberToString(_volumelevel) + " Gain " + BA.NumberToString(_gaindb)
						+ "db. OutputLevel " + BA.NumberToString(_res));
		return _res;
	}

	@Override
	public Object callSub(String _subname, Object _sender, Object[] _args) throws Exception {
		BA.senderHolder.set(_sender);
		if (BA.fastSubCompare(_subname, "PLAYING")) {
			return _playing();
		}
		if (BA.fastSubCompare(_subname, "STOPPED")) {
			return _stopped();
		}
		return BA.SubDelegator.SubNotFound;
	}

	public static String getMD5(String text) {
		if ("".equals(text)) {
			return null;
		}
		MessageDigest instance;
		try {
			instance = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		char[] chars = text.toCharArray();
		byte[] input = new byte[chars.length];
		int i = 0;
		for (int j = 0; j < chars.length; j++) {
			input[j] = (byte) chars[j];
		}
		byte[] digest = instance.digest(input);
		StringBuffer buffer = new StringBuffer();
		for (; i < digest.length; i++) {
			int value = digest[i] & 0xff;
			if (value < 16) {
				buffer.append("0");
			}
			buffer.append(Integer.toHexString(value));
		}
		return buffer.toString();
	}

	public static String bytes2Hex(byte[] bytes) {
		String hex = "";
		for (int i = 0; i < bytes.length; i++) {
			String part = Integer.toHexString(bytes[i] & 0xff);
			if (part.length() == 1) {
				hex = hex + "0" + part;
			} else {
				hex = hex + part;
			}
		}
		return hex.toLowerCase(Locale.ENGLISH);
	}

	public static String getSHA1(String text) {
		if (!"".equals(text)) {
			MessageDigest instance;
			try {
				instance = MessageDigest.getInstance("SHA-1");
			} catch (Exception e) {
				return null;
			}
			byte[] input = text.getBytes();
			instance.update(input, 0, input.length);
			return bytes2Hex(instance.digest());
		}
		return null;
	}

	public void _complete(boolean _success) throws Exception {
	}

	public void _jobdone(httpjob _j) throws Exception {
	}

	public static class ResumableSub_AdsTimer_Tick extends BA.ResumableSub {
		String _subname = "";
		String _url = "";
		httpjob _j = null;
		rboxapp parent;

		public ResumableSub_AdsTimer_Tick(rboxapp parent) {
			this.parent = parent;
		}

		@Override
		public void resume(BA ba, Object[] result) throws Exception {
			while (true) {
				switch (state) {
				case -1:
					return;
				case 0: {
					state = 1;
					_subname = "AdsTimer_Tick";
					parent._adtimer.setEnabled(false);
					continue;
				}
				case 1:
					state = 6;
					if (parent._cachemode) {
						state = 3;
						continue;
					}
					state = 5;
					continue;
				case 3:
					state = 6;
					_url = "https://" + parent._host + "/str/adsini.cfm/did." + parent._deviceid + "/tok."
							+ parent._token;
					parent._tracelog(_subname, "Getting ads schedule");
					continue;
				case 5:
					state = 6;
					_url = "https://" + parent._host + "/str/adsini.cfm/onlyiads.true/did."
							+ parent._deviceid + "/tok." + parent._token;
					parent._tracelog(_subname, "Getting iads schedule...");
					continue;
				case 6: {
					state = 7;
					parent._tracelog(_subname, "URL " + _url);
					parent._prepareadsrequest();
					_j = new httpjob();
					_j._initialize(ba, "", parent);
					_j._download(_url);
					_j._getrequest().SetHeader("User-Agent",
							parent._appname + " PEARL (OS: " + parent._osversion + ")");
					_j._getrequest().SetHeader("TTLParam", parent._ttlparam);
					Common.WaitFor("jobdone", ba, this, _j);
					state = 19;
					return;
				}
				case 7:
					state = 10;
					if (parent._state == parent._state_off) {
						state = 9;
					}
					continue;
				case 9: {
					state = 10;
					parent._tracelog(_subname, "Request canceled");
					_j._release();
					return;
				}
				case 10:
					state = 13;
					if (_j._response.getStatusCode() != 200) {
						state = 12;
					}
					continue;
				case 12: {
					state = 13;
					parent._tracelog(_subname, "WARNING! " + _j._errormessage);
					_j._release();
					parent._scheduleadsin(10000L);
					return;
				}
				case 13:
					state = 18;
					if (parent._cachemode) {
						state = 15;
						continue;
					}
					state = 17;
					continue;
				case 15: {
					state = 18;
					parent._tracelog(_subname, "The ads schedule is saved");
					parent._settingsstore._putencrypted("Ads",
							_j._getstring(), parent._storetag);
					_j._release();
					parent._loadads();
					continue;
				}
				case 17: {
					state = 18;
					parent._tracelog(_subname, "The iads schedule is set");
					parent._adsini._initialize(ba, _j._getstring());
					_j._release();
					parent._scheduleadsin(300000L);
					continue;
				}
				case 18:
					state = -1;
					continue;
				case 19:
					state = 7;
					_j = (httpjob) result[0];
					continue;
				default:
					continue;
				}
			}
		}
	}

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
parent.__c.ReturnFromResumableSub(this,null);
return;

case 0:
this.state = 1;
subName = "CacheCleaning";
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
if (parent._cachesize<=5000 && freeSpace>=1000) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 4;
parent._cleaning = false;
parent.__c.ReturnFromResumableSub(this,null);
return;

case 4:
this.state = 5;
scheduleSet = new Map();
scheduleSet.Initialize();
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
fileName = parent._scheduleini._getvalue("EVENT_"+BA.NumberToString(event),"CatalogID"+BA.NumberToString(entry),BA.NumberToString(0));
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
parent.__c.Sleep(parent.getActivityBA(),this,0);
this.state = 91;
return;

case 25:
// delete unscheduled tracks until the cache is back to 5000
this.state = 37;
extraStep = 1;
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
if (freeSpace>=0 && freeSpace<500 && parent._cachesize>0) { 
this.state = 66;
}if (true) break;

case 66:
this.state = 67;
parent._tracelog(subName,"Deleting all files");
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
parent._tracelog(subName,"Done in "+BA.NumberToString((parent.__c.DateTime.getNow()-now))+" ms");
parent._cleaning = false;
if (true) break;

case 85:
this.state = 12;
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
// Returns false when the folder could not be listed.
Common.ReturnFromResumableSub(this, _ok);
return;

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
Common.ReturnFromResumableSub(this, null);
return;

case 0:
this.state = 1;
_subname = "CreateAdsDownloadList";
parent._tracelog("CreateAdsDownloadList","Create AdsDownloadList");
break;

case 1:
this.state = 6;
// With an empty ads schedule, nothing is added to downloadList and no ad files are removed.
if (!parent._adsini._hasentries()) {
this.state = 3;
}
break;

case 3:
this.state = 6;
Common.ReturnFromResumableSub(this, null);
return;

case 6:
this.state = 7;
_numberofads = (int)(Double.parseDouble(parent._adsini._getvalue("ADS","NumberOfAds",BA.NumberToString(0))));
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
_track.CatalogID = (int)(Double.parseDouble(parent._adsini._getvalue("AD_"+BA.NumberToString(_i),"ID",BA.NumberToString(0))));
_adpath = parent._adsini._getvalue("AD_"+BA.NumberToString(_i),"File","");
_track.Url = "https://"+parent._host+_adpath;
_track.Dir = parent._adsdir;
_track.Gain = Double.parseDouble(parent._adsini._getvalue("AD_"+BA.NumberToString(_i),"Gain",BA.NumberToString(-3)));
_track.PlayType = (int)(BA.ObjectToNumber(((parent._adsini._getvalue("AD_"+BA.NumberToString(_i),"Interruptor",BA.NumberToString(0)).equals(BA.NumberToString(1))) ? (Object)(parent._play_type_iad) : (Object)(parent._play_type_ad))));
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
// first because the ad step only appends to it. Each step is waited for, as each may yield.
parent._cleaning = true;
parent._downloadlist.Clear();
_tstart = DateTime.getNow();
Common.WaitFor("complete", ba, this, parent._cachecleaning());
this.state = 6;
return;
case 6:
this.state = -1;
_tads = DateTime.getNow();
Common.WaitFor("complete", ba, this, parent._createadsdownloadlist());
this.state = 7;
return;
case 7:
this.state = -1;
parent._tracelog("CreateAdsDownloadList", "Done in " + BA.NumberToString(DateTime.getNow() - _tads) + " ms");
_tmusic = DateTime.getNow();
Common.WaitFor("complete", ba, this, parent._createmusicdownloadlist());
this.state = 8;
return;
case 8:
this.state = -1;
parent._tracelog("CreateMusicDownloadList", "Done in " + BA.NumberToString(DateTime.getNow() - _tmusic) + " ms");
parent._tracelog(_subname, "Total time " + BA.NumberToString(DateTime.getNow() - _tstart) + " ms");
parent._setplayinterval(0L);
parent._cleaning = false;
break;

            }
        }
    }
}
// Starts ClearDirAsync. Callers Wait For "complete" on the returned wrapper; result[0] is False when
// the folder could not be listed.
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
// Callers Wait For "complete" on the returned wrapper.
public Common.ResumableSubWrapper  _createadsdownloadlist() throws Exception{
ResumableSub_CreateAdsDownloadList rsub = new ResumableSub_CreateAdsDownloadList(this);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
// Rebuilds downloadList from the ads and music schedules and re-arms the download timer. Started
// whenever a music or ads schedule is applied in cache mode (LoadSchedule, LoadAds).
public void  _createdownloadlist() throws Exception{
new ResumableSub_CreateDownloadList(this).resume(ba, null);
}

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
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        state = 1;
                        this._subname = "CreateMusicDownloadList";
                        parent._tracelog(this._subname,"Create MusicDownloadList");
                    case 1:
                        state = 6;
                        if (parent._scheduleini._hasentries()==Common.False) {
                            state = 3;
                        }
                        break;
                    case 3:
                        state = 6;
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 6:
                        state = 7;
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
                        this.state = 55;
                        return;
                    case 13:
                        state = 14;
                        this._eventindex = (_i-1) % _numberofevents+1;
                        this._numberofentries = (int)(Double.parseDouble(parent._scheduleini._getvalue("EVENT_"+BA.NumberToString(_eventindex),"NumberOfEntries",BA.NumberToString(0))));
                    case 14:
                        state = 19;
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
                        this._nextplayindex = parent._getplayindex(_scheduleid,_eventindex)+1;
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
                        this._eventremainingtime = (long)(anywheresoftware.b4a.keywords.Common.Max((double)(0),_endticks-parent._clientdatetime));
                        if (true) break;
                    case 24:
                        state = 25;
                        this._eventremainingtime = _eventlengthms;
                        if (true) break;
                    case 25:
                        state = 26;
                        this._needms = (long)(anywheresoftware.b4a.keywords.Common.Min((double)(_eventremainingtime),parent._event_download_max_length*60000L));
                        this._raw = new anywheresoftware.b4a.objects.collections.List();
                        _raw = parent._gettracksfromevent(parent._scheduleini,_eventindex,_nextplayindex,0,_needms,Common.True);
                    case 26:
                        state = 31;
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
    // the current event. Callers Wait For "complete" on the returned wrapper.
    public Common.ResumableSubWrapper _createmusicdownloadlist() throws Exception{
        ResumableSub_CreateMusicDownloadList rsub = new ResumableSub_CreateMusicDownloadList(this);
        rsub.resume(ba, null);
        return (Common.ResumableSubWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

	public static class ResumableSub_DownloadTimer_Tick extends BA.ResumableSub {
		rboxapp parent;

		public ResumableSub_DownloadTimer_Tick(rboxapp parent) {
			this.parent = parent;
		}

		@Override
		public void resume(BA ba, Object[] result) throws Exception {
			while (true) {
				try {
					while (true) {
						switch (state) {
							case -1:
								return;
							case 0:
								this.state = 1;
								_subname = "DownloadTimer_Tick";
								this.parent._downloadtimer.setEnabled(false);
								continue;
							case 1:
								this.state = 4;
								if (this.parent._connected) {
									this.state = 3;
								}
								continue;
							case 3:
								this.state = 4;
								this.parent._setplayinterval(15000L);
								return;
							case 4:
								this.state = 7;
								if (this.parent._downloadlist.getSize() == 0) {
									this.state = 6;
								}
								continue;
							case 6:
								this.state = 7;
								this.parent._setplayinterval(10000L);
								return;
							case 7:
								this.state = 10;
								if (this.parent._updatestate == this.parent._update_automatically || this.parent._updatestate == this.parent._update_manually || this.parent._updatestate == this.parent._update_downloaded) {
									this.state = 9;
								}
								continue;
							case 9:
								this.state = 10;
								this.parent._setplayinterval(10000L);
								return;
							case 10:
								this.state = 13;
								if (this.parent._getfreespacemb() >= 0L && this.parent._getfreespacemb() < 500L) {
									this.state = 12;
								}
								continue;
							case 12:
								this.state = 13;
								this.parent._downloadlist.Clear();
								this.parent._setplayinterval(10000L);
								return;
							case 13:
								this.state = 14;
								_track = (rboxapp._trackdata) this.parent._cloneobject(this.parent._downloadlist.Get(0));
								continue;
							case 14:
								this.state = 29;
								if (File.Exists(_track.Dir, _track.FileName)) {
									this.state = 16;
								}
								continue;
							case 16:
								this.state = 17;
								continue;
							case 17:
								this.state = 28;
								if (File.Size(_track.Dir, _track.FileName) > 10000L) {
									this.state = 19;
								} else {
									this.state = 21;
								}
								continue;
							case 19:
								this.state = 28;
								this.parent._tracelog(_subname, this.parent._playtypename(_track.PlayType) + " " + BA.NumberToString(_track.CatalogID) + " has a normal size and is stored in the cache");
								continue;
							case 21:
								this.state = 22;
								this.parent._tracelog(_subname, this.parent._playtypename(_track.PlayType) + " " + BA.NumberToString(_track.CatalogID) + " has a small size and will be downloaded next time");
								continue;
							case 22:
								this.state = 27;
								this.catchState = 26;
								this.state = 24;
								continue;
							case 24:
								this.state = 27;
								this.catchState = 26;
								File.Delete(_track.Dir, _track.FileName);
								continue;
							case 26:
								this.state = 27;
								this.catchState = 0;
								this.parent._tracelog(_subname, "WARNING! " + Common.LastException(this.parent.getActivityBA()).getMessage());
								continue;
							case 27:
								this.state = 28;
								this.catchState = 0;
								this.parent._removefromcachemap(_track.FileName);
								this.parent._cachesize = this.parent._cachemap.getSize();
								continue;
							case 28:
								this.state = 29;
								this.parent._downloadlist.RemoveAt(0);
								this.parent._setplayinterval(1000L);
								return;
							case 29:
								this.state = 30;
								_url = _track.Url;
								continue;
							case 30:
								this.state = 33;
								if (!_url.contains("/filetype")) {
									this.state = 32;
								}
								continue;
							case 32:
								this.state = 33;
								_url = _url + "/filetype." + BA.NumberToString(this.parent._channels);
								continue;
							case 33:
								this.state = 36;
								if (!_url.contains("/did")) {
									this.state = 35;
								}
								continue;
							case 35:
								this.state = 36;
								_url = _url + "/did." + this.parent._deviceid;
								continue;
							case 36:
								this.state = 39;
								if (!_url.contains("/tok")) {
									this.state = 38;
								}
								continue;
							case 38:
								this.state = 39;
								_url = _url + "/tok." + this.parent._token;
								continue;
							case 39:
								this.state = 40;
								// The access token is masked in the log
								this.parent._tracelog(_subname, "URL " + _url.replaceAll("/tok\\.[^/]*", "/tok.***"));
								this.parent._prepareadsrequest();
								_j = new httpjob();
								_j._initialize(ba, "", this.parent);
								_j._download(_url);
								_j._getrequest().SetHeader("User-Agent", this.parent._appname + " PEARL (OS: " + this.parent._osversion + ")");
								_j._getrequest().SetHeader("TTLParam", this.parent._ttlparam);
								_j._track = _track;
								Common.WaitFor("jobdone", ba, this, _j);
								this.state = 71;
								return;
							case 71:
								this.state = 40;
								_j = (httpjob) result[0];
								_track = (rboxapp._trackdata) this.parent._cloneobject(_j._track);
								continue;
							case 40:
								this.state = 51;
								if (_j._response.getStatusCode() == 204) {
									this.state = 42;
								}
								continue;
							case 42:
								this.state = 43;
								this.parent._tracelog(_subname, "WARNING! " + BA.NumberToString(_track.CatalogID) + ": " + BA.NumberToString(_j._response.getStatusCode()) + " " + this.parent._getresponsestatusdescription(_j));
								_j._release();
								continue;
							case 43:
								this.state = 50;
								if (this.parent._downloadlist.getSize() > 0) {
									this.state = 45;
								}
								continue;
							case 45:
								this.state = 46;
								_t = (rboxapp._trackdata) this.parent._cloneobject(this.parent._downloadlist.Get(0));
								continue;
							case 46:
								this.state = 49;
								if (_track.CatalogID == _t.CatalogID) {
									this.state = 48;
								}
								continue;
							case 48:
								this.state = 49;
								this.parent._downloadlist.RemoveAt(0);
								continue;
							case 49:
								this.state = 50;
								continue;
							case 50:
								this.state = 51;
								this.parent._setplayinterval(1000L);
								return;
							case 51:
								this.state = 54;
								if (_j._response.getStatusCode() != 200) {
									this.state = 53;
								}
								continue;
							case 53:
								this.state = 54;
								this.parent._tracelog(_subname, "WARNING! " + BA.NumberToString(_track.CatalogID) + ": " + BA.NumberToString(_j._response.getStatusCode()) + " " + this.parent._getresponsestatusdescription(_j));
								_j._release();
								this.parent._setplayinterval(10000L);
								return;
							case 54:
								this.state = 57;
								if (_j._response.getContentLength() != this.parent._getcontentlength(_j)) {
									this.state = 56;
								}
								continue;
							case 56:
								this.state = 57;
								this.parent._tracelog(_subname, "WARNING! Partially downloaded file " + _track.FileName);
								_j._release();
								this.parent._setplayinterval(10000L);
								return;
							case 57:
								// Files under 10 MB are stored encrypted, larger ones are copied as they are
								this.state = 62;
								if (this.parent._getcontentlength(_j) < 10000000L) {
									this.state = 59;
								} else {
									this.state = 61;
								}
								continue;
							case 59:
								this.state = 62;
								_c = new B4XEncryption();
								// This path holds the whole body in memory, encrypted with
								// _storetag as the password.
								_bytes = _c.Encrypt(Bit.InputStreamToBytes(_j._getinputstream().getObject()), this.parent._storetag);
								_output = new File.OutputStreamWrapper();
								_output = File.OpenOutput(_track.Dir, _track.FileName, false);
								_output.WriteBytes(_bytes, 0, _bytes.length);
								_output.Close();
								continue;
							case 61:
								this.state = 62;
								_output = new File.OutputStreamWrapper();
								_output = File.OpenOutput(_track.Dir, _track.FileName, false);
								File.Copy2(_j._getinputstream().getObject(), _output.getObject());
								_output.Close();
								continue;
							case 62:
								this.state = 63;
								_j._release();
								this.parent._refreshfilemeta(_track.FileName);
								this.parent._cachesize = this.parent._cachemap.getSize();
								this.parent._tracelog(_subname, "Downloaded file " + BA.NumberToString(_track.CatalogID));
								this.parent._tracelog(_subname, "In cache " + BA.NumberToString(this.parent._cachesize) + " tracks");
								continue;
							case 63:
								this.state = 70;
								if (this.parent._downloadlist.getSize() > 0) {
									this.state = 65;
								}
								continue;
							case 65:
								this.state = 66;
								_t = (rboxapp._trackdata) this.parent._cloneobject(this.parent._downloadlist.Get(0));
								continue;
							case 66:
								this.state = 69;
								if (_track.CatalogID == _t.CatalogID) {
									this.state = 68;
								}
								continue;
							case 68:
								this.state = 69;
								this.parent._downloadlist.RemoveAt(0);
								continue;
							case 69:
								this.state = 70;
								continue;
							case 70:
								this.state = -1;
								this.parent._setplayinterval(1000L);
								continue;
							default:
								continue;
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
		String _subname = "";
		rboxapp._trackdata _track = null;
		String _url = "";
		httpjob _j = null;
		rboxapp._trackdata _t = null;
		B4XEncryption _c = null;
		byte[] _bytes = null;
		File.OutputStreamWrapper _output = null;
	}

	public void _downloadtimer_tick() throws Exception {
		new ResumableSub_DownloadTimer_Tick(this).resume(ba, null);
	}

	/**
	 * Re-arms the download timer: the next DownloadTimer_Tick runs in _ms milliseconds (0 means as
	 * soon as possible). Once the player is off the timer stays disabled; Play loads the schedule
	 * again, which builds a new download list and re-arms it.
	 */
	public String _setplayinterval(long _ms) throws Exception {
		_downloadtimer.setEnabled(false);
		if (_state == _state_off) {
			return "";
		}
		// A timer needs a positive interval, so 0 becomes 1 ms.
		_downloadtimer.setInterval((long) (Common.Max(1, _ms)));
		_downloadtimer.setEnabled(true);
		return "";
	}

	/**
	 * Free space, in MB, of the volume that holds the music cache. -1 when it cannot be read, which
	 * makes CacheCleaning and DownloadTimer_Tick skip their free-space checks.
	 */
	public long _getfreespacemb() throws Exception {
		try {
			java.io.File _dir = new java.io.File(_cachedir);
			if (_cachedir.equals("") || !_dir.exists()) {
				return -1L;
			}
			return _dir.getUsableSpace() / (1024L * 1024L);
		} catch (Exception e) {
			ba.setLastException(e);
			return -1L;
		}
	}

	/**
	 * Number of body bytes the finished job actually holds, counted from its saved response.
	 * DownloadTimer_Tick compares it with the length the server declared, so a cut-off body is never
	 * stored. -1 when the body cannot be read.
	 */
	public long _getcontentlength(httpjob _j) throws Exception {
		long _length = 0L;
		java.io.InputStream _in = null;
		try {
			_in = _j._getinputstream().getObject();
			byte[] _buffer = new byte[8192];
			int _count = _in.read(_buffer);
			while (_count > -1) {
				_length = _length + _count;
				_count = _in.read(_buffer);
			}
		} catch (Exception e) {
			ba.setLastException(e);
			_tracelog("GetContentLength", "WARNING! " + Common.LastException(getActivityBA()).getMessage());
			return -1L;
		} finally {
			if (_in != null) {
				_in.close();
			}
		}
		return _length;
	}

    // Asks the server for the next data in the given play mode (ResumableSub_GetNext below).
    // Play, SetPlayMode and the GetNext timer start it.
    public void _getnext(int _mode) throws Exception {
        new ResumableSub_GetNext(this, _mode).resume(ba, null);
    }

    // The GetNext timer is armed by ScheduleNextIn for a retry: it fires once and asks the server
    // again in the current play mode.
    public String _getnexttimer_tick() throws Exception {
        _getnexttimer.setEnabled(false);
        _tracelog("GetNextTimer_Tick", "Retry GetNext " + _playmodename(_playmode));
        // The track lock is taken as in Play, so MainTimer_Tick does not ask a second time while
        // the request runs. PlayNext releases it.
        _isadplaying = true;
        _getnext(_playmode);
        return "";
    }

    // First value of a response header of a finished job, "" when the job got no answer or the
    // header is missing. Header names arrive in lower case and each value list is a List.
    public String _getresponseheader(com.syverel.rbox.httpjob _j, String _name) throws Exception {
        if (_j._response == null) {
            return "";
        }
        anywheresoftware.b4a.objects.collections.Map _headers = _j._response.GetHeaders();
        if (!_headers.ContainsKey(_name.toLowerCase())) {
            return "";
        }
        Object _value = _headers.Get(_name.toLowerCase());
        if (_value instanceof java.util.List) {
            if (((java.util.List<?>) _value).size() == 0) {
                return "";
            }
            return BA.ObjectToString(((java.util.List<?>) _value).get(0));
        }
        // a single value may still arrive wrapped in brackets
        return BA.ObjectToString(_value).replace("[", "").replace("]", "");
    }

    // Subcode of a refused request (427 or 512), sent by the server in the X-Subcode header.
    // A missing or non-numeric header gives 0.
    public int _getresponsesubcode(com.syverel.rbox.httpjob _j) throws Exception {
        String _subcode = _getresponseheader(_j, "X-Subcode").trim();
        if (_subcode.equals("")) {
            return 0;
        }
        try {
            return (int) Double.parseDouble(_subcode);
        } catch (Exception e) {
            ba.setLastException(e);
            return 0;
        }
    }

    // Text of a failed answer: the server's X-Status-Description header, else the job's error
    // message (the body of the failed answer), else the HTTP status code.
    public String _getresponsestatusdescription(com.syverel.rbox.httpjob _j) throws Exception {
        String _description = _getresponseheader(_j, "X-Status-Description").trim();
        if (!_description.equals("")) {
            return _description;
        }
        if (_j._errormessage != null && !_j._errormessage.trim().equals("")) {
            return _j._errormessage.trim();
        }
        if (_j._response == null) {
            return "No response";
        }
        return "HTTP " + BA.NumberToString(_j._response.getStatusCode());
    }


    public static class ResumableSub_GetNext extends BA.ResumableSub {
        public ResumableSub_GetNext(com.syverel.rbox.rboxapp parent, int _mode) {
            this.parent = parent;
            this._mode = _mode;
        }

        com.syverel.rbox.rboxapp parent;
        int _mode;
        String _subname = "";
        String _url = "";
        com.syverel.rbox.httpjob _j = null;
        long _connectiontime = 0L;
        String _data = "";
        int _subcode = 0;

        @Override
        public void resume(BA ba, Object[] result) throws Exception {

            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        state = 1;
                        _subname = "GetNext";
                        parent._tracelog("GetNext", "Request data " + parent._playmodename(_mode));
                        parent._playmode = _mode;
                        parent._state = parent._state_on;
                        if (true) break;

                    case 1:
                        state = 6;
                        if (parent._deviceid.trim().equals("") || parent._token.trim().equals("")) {
                            state = 3;
                        } else if (parent._ttlparam.trim().equals("")) {
                            state = 5;
                        }
                        if (true) break;

                    case 3:
                        state = 6;
                        parent._tracelog(_subname, "STOP: DeviceId or Token is empty");
                        parent._stopplayback();
                        Common.CallSubDelayed(ba, main.getObject(), "ShowSettings");
                        if (true) return;

                    case 5:
                        state = 6;
                        parent._tracelog(_subname, "STOP: TTLParam is empty (no ANDROID_ID?)");
                        parent._stopplayback();
                        parent._statusmessage = "Network device not found";
                        if (true) return;

                    case 6:
                        state = 7;
                        parent._statusmessage = "Getting data...";
                        _url = "https://" + parent._host + "/str/play.cfm/plver." + BA.NumberToString(parent._appversion) + "/did." + parent._deviceid + "/tok." + parent._token;
                        parent._tracelog(_subname, "URL " + _url);
                        parent._prepareadsrequest();
                        _j = new com.syverel.rbox.httpjob();
                        _j._initialize(ba, "", parent);
                        _j._download(_url);
                        _j._getrequest().SetHeader("User-Agent", parent._appname + " PEARL (OS: " + parent._osversion + ")");
                        _j._getrequest().SetHeader("TTLParam", parent._ttlparam);
                        _j._getrequest().setTimeout(10 * 1000);
                        _j._starttime = DateTime.getNow();
                        // Resumes in state 58 once the job has finished
                        Common.WaitFor("jobdone", ba, this, _j);
                        this.state = 58;
                        return;
                    case 58:
                        this.state = 7;
                        _j = (com.syverel.rbox.httpjob) result[0];
                        _connectiontime = DateTime.getNow() - _j._starttime;
                        parent._tracelog(_subname, "Connection time: " + BA.NumberToString(_connectiontime));
                        if (true) break;

                    case 7:
                        state = 57;
                        if (parent._state == parent._state_off) {
                            state = 9;
                        } else if (_j._response.getStatusCode() == 200) {
                            state = 11;
                        } else if (_j._response.getStatusCode() == 427) {
                            state = 21;
                        } else if (_j._response.getStatusCode() == 512) {
                            state = 33;
                        } else if (parent._offlinetime > 604800000L) {
                            // more than one week in milliseconds
                            state = 35;
                        } else {
                            state = 37;
                        }
                        if (true) break;

                    case 9:
                        state = 57;
                        parent._statusmessage = "Request canceled";
                        parent._tracelog(_subname, parent._statusmessage);
                        if (true) break;

                    case 11:
                        state = 12;
                        parent._connected = false;
                        _data = _j._getstring();
                        if (true) break;

                    case 12:
                        state = 19;
                        if (_data.contains("[PLAYLIST]")) {
                            state = 14;
                        } else if (_data.contains("[SAF]")) {
                            state = 16;
                        } else {
                            state = 18;
                        }
                        if (true) break;

                    case 14:
                        state = 19;
                        parent._processingstreamingdata(_data);
                        if (true) break;

                    case 16:
                        state = 19;
                        parent._processingcachingdata(_data);
                        if (true) break;

                    case 18:
                        state = 19;
                        parent._statusmessage = "Invalid data";
                        parent._tracelog(_subname, "WARNING! " + parent._statusmessage + ": " + BA.ObjectToString(Common.Chr(13)) + BA.ObjectToString(Common.Chr(10)) + _data);
                        parent._schedulenextin((long) (10 * 1000));
                        if (true) break;

                    case 19:
                        state = 57;
                        if (true) break;

                    case 21:
                        state = 22;
                        parent._connected = false;
                        _subcode = parent._getresponsesubcode(_j);
                        if (true) break;

                    case 22:
                        // The subcode sent by the server selects the reaction
                        state = 31;
                        if (_subcode == 5019 || _subcode == 5056) {
                            state = 24;
                        } else if (_subcode >= 2000 && _subcode <= 2999) {
                            state = 26;
                        } else if (_subcode == 3000) {
                            state = 28;
                        } else {
                            state = 30;
                        }
                        if (true) break;

                    case 24:
                        state = 31;
                        parent._stopplayback();
                        if (true) break;

                    case 26:
                        state = 31;
                        parent._stopplayback();
                        parent._schedulenextin((long) (5 * 60 * 1000));
                        if (true) break;

                    case 28:
                        state = 31;
                        parent._stopplayback();
                        if (true) break;

                    case 30:
                        state = 31;
                        parent._stopplayback();
                        parent._schedulenextin((long) (10 * 1000));
                        if (true) break;

                    case 31:
                        state = 57;
                        parent._statusmessage = parent._getresponsestatusdescription(_j);
                        parent._tracelog(_subname, "WARNING! " + BA.NumberToString(_j._response.getStatusCode()) + " (" + BA.NumberToString(_subcode) + ") " + parent._getresponsestatusdescription(_j));
                        if (true) break;

                    case 33:
                        state = 57;
                        parent._connected = false;
                        parent._stopplayback();
                        parent._schedulenextin((long) (5 * 60 * 1000));
                        parent._statusmessage = parent._getresponsestatusdescription(_j);
                        if (true) break;

                    case 35:
                        state = 57;
                        parent._connected = false;
                        parent._stopplayback();
                        parent._schedulenextin((long) (5 * 60 * 1000));
                        // milliseconds to whole days
                        parent._statusmessage = "Offline for more than " + BA.NumberToString((int) (parent._offlinetime / (double) DateTime.TicksPerDay)) + " days";
                        parent._tracelog(_subname, "WARNING! " + parent._statusmessage);
                        if (true) break;

                    case 37:
                        // Server not reachable: fall back to the local schedule and cache
                        state = 38;
                        parent._connected = true;
                        if (true) break;

                    case 38:
                        state = 56;
                        // In cache mode the local schedule is used; otherwise any ads schedule entries
                        // are cleared and nothing is played.
                        if (parent._cachemode) {
                            state = 40;
                        } else if (parent._adsini._hasentries()) {
                            state = 55;
                        }
                        if (true) break;

                    case 40:
                        state = 41;
                        if (true) break;

                    case 41:
                        state = 44;
                        if (!parent._scheduleini._hasentries()) {
                            state = 43;
                        }
                        if (true) break;

                    case 43:
                        state = 44;
                        parent._loadschedule();
                        if (true) break;

                    case 44:
                        state = 53;
                        // Checked again after loading, since LoadSchedule may leave it empty.
                        if (parent._scheduleini._hasentries()) {
                            state = 46;
                        } else {
                            state = 52;
                        }
                        if (true) break;

                    case 46:
                        state = 47;
                        if (true) break;

                    case 47:
                        state = 50;
                        // Ads are loaded only when no ads schedule is applied.
                        if (!parent._adsini._hasentries()) {
                            state = 49;
                        }
                        if (true) break;

                    case 49:
                        state = 50;
                        parent._loadads();
                        if (true) break;

                    case 50:
                        state = 53;
                        if (true) break;

                    case 52:
                        state = 53;
                        parent._scheduleini._clear();
                        parent._adsini._clear();
                        if (true) break;

                    case 53:
                        state = 56;
                        if (true) break;

                    case 55:
                        state = 56;
                        parent._adsini._clear();
                        if (true) break;

                    case 56:
                        state = 57;
                        parent._schedulenextin((long) (10 * 1000));
                        parent._statusmessage = "The server is unavailable";
                        parent._tracelog(_subname, "WARNING! " + _j._errormessage);
                        if (true) break;

                    case 57:
                        state = -1;
                        _j._release();
                        if (true) break;

                }
            }
        }
    }

    // Makes room for a new download of the application: the shared folder exists and an
    // update.apk left by an earlier attempt is deleted, so only a complete new file gets installed.
    public String _prepareupdate() throws Exception {
        String _dir = starter._fileprovider._shareddir;
        if (Common.File.Exists(_dir, "") == false) {
            Common.File.MakeDir(_dir, "");
        }
        if (Common.File.Exists(_dir, "update.apk")) {
            _tracelog("PrepareUpdate", "Deleting the previous update file");
            Common.File.Delete(_dir, "update.apk");
        }
        return "";
    }

    // Number of body bytes the job actually received (0 for a failed job, -1 when the body cannot
    // be read), to compare with the Content-Length the server declared.
    public long _getdownloadedlength(httpjob _j) throws Exception {
        if (!_j._success) {
            return 0L;
        }
        return _getcontentlength(_j);
    }

    // Text of a failed job for the trace log: the HTTP status when the server answered, then the
    // job's error message (the connection error or the body of the failed answer).
    public String _geterrortext(httpjob _j) throws Exception {
        String _text = "";
        if (_j._response != null && _j._response.getStatusCode() > 0) {
            _text = "HTTP " + BA.NumberToString(_j._response.getStatusCode());
        }
        String _message = (_j._errormessage == null) ? "" : _j._errormessage.trim();
        if (_message.length() > 0) {
            _text = (_text.length() > 0) ? _text + ". " + _message : _message;
        }
        if (_text.length() == 0) {
            _text = "Unknown error";
        }
        return _text;
    }

    // Shows the countdown to the current schedule event once the schedule is applied, and reports
    // the countdown state once. MainTimer_Tick then counts it down each second and plays at 0.
    public String _startcountdown() throws Exception {
        if (_countdownmillis <= 0L) {
            _countdowntext = "";
            return "";
        }
        _countdowntext = "Countdown " + DateTime.Time(_countdownmillis);
        _tracelog("StartCountdown", _countdowntext);
        if (_playerstatus != _status_countdown) {
            _playerstatus = _status_countdown;
            _sendstatus();
        }
        return "";
    }


    public static class ResumableSub_GetUpdate extends BA.ResumableSub {
        String _subname = "";
        String _url = "";
        httpjob _j = null;
        String _dir = "";
        String _updatefile = "";
        long _contentlength = 0L;
        File.OutputStreamWrapper _out = null;
        long _filesize = 0L;
        rboxapp parent;

        public ResumableSub_GetUpdate(rboxapp parent) {
            this.parent = parent;
        }

        @Override
        public void resume(BA ba, Object[] os) throws Exception {
            while (true) {
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                return;
                            case 0:
                                {
                                    state = 1;
                                    _subname = "GetUpdate";
                                    this.parent._statusmessage = "Loading new software version now... ";
                                    this.parent._tracelog(_subname, this.parent._statusmessage);
                                    _url = "https://" + this.parent._host + "/str/app/rbox.apk";
                                    this.parent._tracelog(_subname, "URL " + _url);
                                    this.parent._prepareupdate();
                                    (_j = new httpjob())._initialize(ba, "", this.parent);
                                    _j._download(_url);
                                    _j._getrequest()
                                            .SetHeader("User-Agent",
                                            this.parent._appname + " PEARL (OS: " + this.parent._osversion
                                            + ")");
                                    _j._getrequest()
                                            .SetHeader("TTLParam", this.parent._ttlparam);
                                    Common.WaitFor("jobdone", ba, this, _j);
                                    state = 43;
                                    return;
                                }
                            case 1:
                                state = 42;
                                if (_j._response.getStatusCode() == 200) {
                                    state = 3;
                                    continue;
                                }
                                state = 41;
                                continue;
                            case 3:
                                {
                                    state = 4;
                                    _dir = "";
                                    _updatefile = "";
                                    _dir = starter._fileprovider._shareddir;
                                    _updatefile = "update.apk";
                                    _contentlength = this.parent._getdownloadedlength(_j);
                                    continue;
                                }
                            case 4:
                                // the whole body must have arrived before it is written out
                                state = 39;
                                if (this.parent._getdownloadedlength(_j) == _j._response.getContentLength()) {
                                    state = 6;
                                    continue;
                                }
                                state = 38;
                                continue;
                            case 6:
                                state = 7;
                                continue;
                            case 7:
                                state = 36;
                                catchState = 35;
                                state = 9;
                                continue;
                            case 9:
                                {
                                    state = 10;
                                    catchState = 35;
                                    _out = new File.OutputStreamWrapper();
                                    _out = File.OpenOutput(_dir, _updatefile, false);
                                    File.Copy2(_j._getinputstream().getObject(), _out.getObject());
                                    _out.Close();
                                    continue;
                                }
                            case 10:
                                {
                                    state = 33;
                                    if (File.Exists(_dir, _updatefile)) {
                                        state = 12;
                                        continue;
                                    }
                                    state = 32;
                                    continue;
                                }
                            case 12:
                                {
                                    state = 13;
                                    _filesize = File.Size(_dir, _updatefile);
                                    continue;
                                }
                            case 13:
                                state = 30;
                                if (_filesize == _contentlength) {
                                    state = 15;
                                    continue;
                                }
                                state = 23;
                                continue;
                            case 15:
                                state = 16;
                                continue;
                            case 16:
                                state = 21;
                                if (this.parent._updatestate == this.parent._update_manually) {
                                    state = 18;
                                    continue;
                                }
                                state = 20;
                                continue;
                            case 18:
                                {
                                    state = 21;
                                    _j._release();
                                    this.parent._update();
                                    continue;
                                }
                            case 20:
                                {
                                    state = 21;
                                    this.parent._updatestate = this.parent._update_downloaded;
                                    this.parent._statusmessage = "Waiting for update...";
                                    this.parent._tracelog(_subname,
                                            "The update file has been downloaded successfully");
                                    continue;
                                }
                            case 21:
                                state = 30;
                                continue;
                            case 23:
                                {
                                    state = 24;
                                    this.parent._updatestate = this.parent._update_error;
                                    this.parent._statusmessage = "Update error #4";
                                    this.parent._tracelog(_subname,
                                            "File " + _updatefile + " less than the original. OriginalSize: "
                                            + BA.NumberToString(_contentlength) + ". FileSize="
                                            + BA.NumberToString(_filesize));
                                    continue;
                                }
                            case 24:
                                state = 29;
                                catchState = 28;
                                state = 26;
                                continue;
                            case 26:
                                {
                                    state = 29;
                                    catchState = 28;
                                    this.parent._tracelog(_subname, "Deleting file " + _updatefile);
                                    File.Delete(_dir, _updatefile);
                                    continue;
                                }
                            case 28:
                                {
                                    state = 29;
                                    catchState = 35;
                                    this.parent._tracelog(_subname,
                                            "WARNING! " + Common.LastException(this.parent.getActivityBA()).getMessage());
                                    continue;
                                }
                            case 29:
                                state = 30;
                                catchState = 35;
                                continue;
                            case 30:
                                state = 33;
                                continue;
                            case 32:
                                {
                                    state = 33;
                                    this.parent._updatestate = this.parent._update_error;
                                    this.parent._statusmessage = "Update error #5";
                                    this.parent._tracelog(_subname, "WARNING! File " + _updatefile + " not found");
                                    continue;
                                }
                            case 33:
                                state = 36;
                                continue;
                            case 35:
                                {
                                    state = 36;
                                    catchState = 0;
                                    if (_out.IsInitialized()) _out.Close();
                                    this.parent._updatestate = this.parent._update_error;
                                    this.parent._statusmessage = "Update error #6";
                                    this.parent._tracelog(_subname,
                                            "WARNING! Update error. " + _updatefile + ": "
                                            + Common.LastException(this.parent.getActivityBA()).getMessage());
                                    continue;
                                }
                            case 36:
                                state = 39;
                                catchState = 0;
                                continue;
                            case 38:
                                {
                                    state = 39;
                                    this.parent._updatestate = this.parent._update_error;
                                    this.parent._statusmessage = "Update error #7";
                                    this.parent._tracelog(_subname,
                                            "WARNING! Partial file " + _updatefile + ". ContentLength: "
                                            + BA.NumberToString(_contentlength) + ". DownloadedLength: "
                                            + BA.NumberToString(this.parent._getdownloadedlength(_j)));
                                    continue;
                                }
                            case 39:
                                state = 42;
                                continue;
                            case 41:
                                {
                                    state = 42;
                                    this.parent._updatestate = this.parent._update_error;
                                    this.parent._statusmessage = "Update error #8";
                                    this.parent._tracelog(_subname, "WARNING! " + this.parent._geterrortext(_j));
                                    continue;
                                }
                            case 42:
                                {
                                    state = -1;
                                    _j._release();
                                    continue;
                                }
                            case 43:
                                state = 1;
                                _j = (httpjob) os[0];
                                continue;
                            default:
                                continue;
                        }
                    }
                } catch (Exception e) {
                    if (catchState == 0) {
                        throw e;
                    }
                    state = catchState;
                    ba.setLastException(e);
                }
            }
        }
    }

    public static class ResumableSub_GetUTCDateTime extends BA.ResumableSub {
        String _subname = "";
        long _res = 0L;
        String _url = "";
        httpjob _j = null;
        String _date = "";
        String _f = "";
        rboxapp parent;

        public ResumableSub_GetUTCDateTime(rboxapp parent) {
            this.parent = parent;
        }

        @Override
        public void resume(BA ba, Object[] os) throws Exception {
            while (true) {
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                {
                                    Common.ReturnFromResumableSub(this, null);
                                    return;
                                }
                            case 0:
                                {
                                    state = 1;
                                    _subname = "GetUTCDateTime";
                                    _res = 0L;
                                    _url = "https://" + this.parent._host + "/str/statusCheck.cfm";
                                    this.parent._tracelog(_subname, "URL " + _url);
                                    (_j = new httpjob())._initialize(ba, "", this.parent);
                                    _j._head(_url);
                                    _j._getrequest().setTimeout(2000);
                                    Common.WaitFor("jobdone", ba, this, _j);
                                    state = 17;
                                    return;
                                }
                            case 1:
                                state = 16;
                                if (_j._success) {
                                    state = 3;
                                    continue;
                                }
                                state = 15;
                                continue;
                            case 3:
                                state = 4;
                                continue;
                            case 4:
                                state = 13;
                                if (_j._response.GetHeaders().ContainsKey("date")) {
                                    state = 6;
                                }
                                continue;
                            case 6:
                                {
                                    state = 7;
                                    // header values arrive wrapped in brackets
                                    _date = BA.ObjectToString(_j._response.GetHeaders()
                                            .Get("date")).replace("[", "").replace("]", "");
                                    _f = DateTime.getDateFormat();
                                    continue;
                                }
                            case 7:
                                state = 12;
                                catchState = 11;
                                state = 9;
                                continue;
                            case 9:
                                {
                                    state = 12;
                                    catchState = 11;
                                    DateTime.setDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
                                    _res = DateTime.DateParse(_date);
                                    continue;
                                }
                            case 11:
                                {
                                    state = 12;
                                    catchState = 0;
                                    this.parent._tracelog(_subname,
                                            "WARNING! " + Common.LastException(this.parent.getActivityBA()).getMessage());
                                    continue;
                                }
                            case 12:
                                {
                                    state = 13;
                                    catchState = 0;
                                    // restore the previous date format
                                    DateTime.setDateFormat(_f);
                                    continue;
                                }
                            case 13:
                                state = 16;
                                continue;
                            case 15:
                                state = 16;
                                this.parent._tracelog(_subname, "WARNING! " + _j._errormessage);
                                continue;
                            case 16:
                                {
                                    state = -1;
                                    _j._release();
                                    Common.ReturnFromResumableSub(this, _res);
                                    return;
                                }
                            case 17:
                                state = 1;
                                _j = (httpjob) os[0];
                                continue;
                            default:
                                continue;
                        }
                    }
                } catch (Exception e) {
                    if (catchState == 0) {
                        throw e;
                    }
                    state = catchState;
                    ba.setLastException(e);
                }
            }
        }
    }

    public static class ResumableSub_LoadSchedule extends BA.ResumableSub {
        String _subname = "";
        String _data = "";
        inidata _ini = null;
        int _id = 0;
        rboxapp parent;

        public ResumableSub_LoadSchedule(rboxapp parent) {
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
                        _subname = "LoadSchedule";
                        continue;
                    case 1:
                        {
                            state = 4;
                            if (!this.parent._settingsstore._containskey("Schedule")) {
                                state = 3;
                            }
                            continue;
                        }
                    case 3:
                        {
                            state = 4;
                            this.parent._tracelog(_subname, "The saved music schedule does not exist");
                            this.parent._schedulenextin(0L);
                            return;
                        }
                    case 4:
                        {
                            state = 5;
                            _data = BA.ObjectToString(this.parent._settingsstore._getencrypted("Schedule",
                                    "", this.parent._storetag));
                            (_ini = new inidata())._initialize(ba, _data);
                            continue;
                        }
                    case 5:
                        {
                            state = 8;
                            if (!_ini._hasentries()) {
                                state = 7;
                            }
                            continue;
                        }
                    case 7:
                        {
                            state = 8;
                            this.parent._tracelog(_subname, "WARNING! The saved music schedule is not ready");
                            this.parent._schedulenextin(0L);
                            return;
                        }
                    case 8:
                        state = 9;
                        _id = (int) Double.parseDouble(_ini._getvalue("SCHEDULE", "ID",
                                BA.NumberToString(0)));
                        continue;
                    case 9:
                        {
                            state = 20;
                            if (_id == 0) {
                                state = 11;
                                continue;
                            }
                            if (!this.parent._scheduleini._hasentries()) {
                                state = 13;
                                continue;
                            }
                            if (!this.parent._scheduleini._getvalue("SCHEDULE", "ID",
                                    BA.NumberToString(0)).equals(BA.NumberToString(_id))) {
                                state = 15;
                                continue;
                            }
                            if (!this.parent._scheduleini._getvalue("SCHEDULE",
                                    "DateTimeLastUpdated", "01/01/2023 00:00:00")
                                    .equals(_ini._getvalue("SCHEDULE", "DateTimeLastUpdated",
                                    "01/01/2023 00:00:00"))) {
                                state = 17;
                                continue;
                            }
                            state = 19;
                            continue;
                        }
                    case 11:
                        {
                            state = 20;
                            this.parent._tracelog(_subname,
                                    "WARNING! The saved music schedule has an incorrect structure");
                            this.parent._schedulenextin(0L);
                            return;
                        }
                    case 13:
                        state = 20;
                        this.parent._scheduleini = _ini;
                        this.parent._tracelog(_subname, "Local music schedule applied");
                        continue;
                    case 15:
                        state = 20;
                        this.parent._tracelog(_subname,
                                "The ID of the saved music schedule is different from the ID of the current schedule");
                        this.parent._scheduleini = _ini;
                        continue;
                    case 17:
                        state = 20;
                        this.parent._tracelog(_subname,
                                "The date of the saved music schedule is different from the date of the current schedule. Save the schedule");
                        this.parent._scheduleini = _ini;
                        continue;
                    case 19:
                        state = 20;
                        this.parent._tracelog(_subname,
                                "The saved music schedule is no different from the current schedule");
                        continue;
                    case 20:
                        {
                            state = -1;
                            Common.Sleep(this.parent.getActivityBA(), this, 0);
                            state = 21;
                            return;
                        }
                    case 21:
                        {
                            state = -1;
                            this.parent._countdownmillis = this.parent._checkcountdown();
                            this.parent._startcountdown();
                            // An applied schedule in cache mode builds the download list of its tracks and ads.
                            if (this.parent._cachemode) { this.parent._createdownloadlist(); }
                            continue;
                        }
                    default:
                        continue;
                }
            }
        }
    }

    // Queues the ads of the ads schedule that are due in the coming minute. MainTimer_Tick calls it
    // at second 45, so the queue is filled when that minute starts. Each [AD_n] section lists its
    // play times (app time) as NumberOfTimes and Time1..TimeN, "HH:mm" or "HH:mm:ss".
    public String _scanads() throws Exception {
        String _subname = "ScanAds";
        if (!_adsini._hasentries()) {
            return "";
        }
        long _due = _clientdatetime + DateTime.TicksPerMinute;
        int _hour = DateTime.GetHour(_due);
        int _minute = DateTime.GetMinute(_due);
        int _numberofads = (int) Double.parseDouble(_adsini._getvalue("ADS", "NumberOfAds", BA.NumberToString(0)));
        for (int _i = 1; _i <= _numberofads; _i++) {
            String _section = "AD_" + BA.NumberToString(_i);
            int _numberoftimes = (int) Double.parseDouble(_adsini._getvalue(_section, "NumberOfTimes", BA.NumberToString(0)));
            for (int _n = 1; _n <= _numberoftimes; _n++) {
                String[] _parts = anywheresoftware.b4a.keywords.Regex.Split(":", _adsini._getvalue(_section, "Time" + BA.NumberToString(_n), ""));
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
                _track.CatalogID = (int) Double.parseDouble(_adsini._getvalue(_section, "ID", BA.NumberToString(0)));
                _track.Url = "https://" + _host + _adsini._getvalue(_section, "File", "");
                _track.Dir = _adsdir;
                _track.Gain = Double.parseDouble(_adsini._getvalue(_section, "Gain", BA.NumberToString(-3)));
                _track.PlayType = (_adsini._getvalue(_section, "Interruptor", BA.NumberToString(0)).equals(BA.NumberToString(1))) ? _play_type_iad : _play_type_ad;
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

            while (true) {
                switch (state) {
                    case -1:
                        return;

                    case 0:
                        _subname = "MainTimer_Tick";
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
                        // The reboot fires during minute 0 of the hour held in _reboothour, checked
                        // against app time rather than device time.
                        if (DateTime.GetMinute(parent._clientdatetime)==0 && parent._reboothour==DateTime.GetHour(parent._clientdatetime)) {
                            state = 37;
                        }
                        if (true) break;

                    case 37:
                        state = 38;
                        parent._reboot();
                        if (true) break;

                    case 38:
                        state = 41;
                        if (parent._state!=parent._state_off && parent._connected && parent._subscriptionenddate<DateTime.DateParse(DateTime.Date(parent._clientdatetime))) {
                            state = 40;
                        }
                        if (true) break;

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
                        parent._offlinetime = parent._offlinetime+DateTime.TicksPerMinute;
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

                    case 78:
                        state = 79;
                        parent._offlinetime = 0;
                        if (true) break;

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

                    case 82:
                        state = 115;
                        return;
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
                        // 0 the countdown is recomputed from CheckCountdown, so drift lasts at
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
                    // and stopped players falls through to GetNextTrack.
                    case 106:
                        state = 107;
                        parent._gain = 0.0;
                        parent._queuedtrack.Initialize();
                        parent._playingtrack.Initialize();
                        if (true) break;

                    case 107:
                        state = 110;
                        // The status is sent only when _playerstatus changes to countdown, not on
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

    // Handles the end of playback on one of the players.
    public static class ResumableSub_Player_Ended extends BA.ResumableSub {
        String _subname = "";
        audioplayer _p = null;
        rboxapp parent;

        public ResumableSub_Player_Ended(rboxapp parent) {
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
                        _subname = "Player_Ended";
                        _p = (audioplayer) Common.Sender(this.parent.getActivityBA());
                        this.parent._tracelog(_subname,
                                "Player " + BA.NumberToString(_p._playernumber) + " "
                                + this.parent._playtypename(_p._getdata().PlayType) + " "
                                + BA.NumberToString(_p._getdata().CatalogID));
                        continue;
                    case 1:
                        state = 4;
                        if (this.parent._updatestate == this.parent._update_downloaded) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 4;
                        this.parent._stopplayback();
                        Common.Sleep(this.parent.getActivityBA(), this, 3000);
                        // Sleep resumes at state 42, so _update runs only after the 3-second
                        // wait.
                        state = 42;
                        return;
                    case 4:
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
                        // The track that ended is over: nothing is current until the next load.
                        this.parent._playingtrack.Initialize();
                        continue;
                    case 12:
                        state = 17;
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
                        this.parent._gain = 0.0;
                        this.parent._queuedtrack.Initialize();
                        continue;
                    case 31:
                        state = 36;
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
                                "Player " + BA.NumberToString(_p._playernumber) + " "
                                + parent._playtypename(_p._getdata().PlayType) + " "
                                + BA.NumberToString(_p._getdata().CatalogID));
                        continue;
                    case 1:
                        state = 4;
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
         * _data is the INI-formatted cache data. Its values are read from the SAF section.
         */
        public ResumableSub_ProcessingCachingData(rboxapp parent, String _data) {
            this.parent = parent;
            this._data = _data;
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
                                    _ini._getvalue("SAF", "ClientDateTime", DateTime.Date(this.parent._clientdatetime) + " " + DateTime.Time(this.parent._clientdatetime)));
                            // Date and time come from the space-separated ClientDateTime value,
                            // date first. Without the key the client clock stays as it is.
                            this.parent._clientdatetime = DateTime.DateTimeParse(_dt[0], _dt[1]);
                            this.parent._deltadatetime = this.parent._clientdatetime - DateTime.getNow();
                            this.parent._settingsstore._putencrypted("DeviceDateTime", DateTime.getNow(),
                                    this.parent._storetag);
                            this.parent._settingsstore._putencrypted("ClientDateTime",
                                    this.parent._clientdatetime, this.parent._storetag);
                            this.parent._settingsstore._putencrypted("DeltaDateTime",
                                    this.parent._deltadatetime, this.parent._storetag);
                            this.parent._tracelogenabled = _ini._getvalue("SAF", "TraceLog",
                                    BA.NumberToString(0)).equals(BA.NumberToString(1));
                            this.parent._settingsstore._putencrypted("TraceLog",
                                    this.parent._tracelogenabled, this.parent._storetag);
                            this.parent._reboothour = (int) Double.parseDouble(_ini._getvalue("SAF",
                                    "RebootTime", BA.NumberToString(-1)));
                            _version = Double.parseDouble(_ini._getvalue("SAF", "RBoxAndroidVersion",
                                    BA.NumberToString(this.parent._appversion)));
                            continue;
                        }
                    case 5:
                        state = 8;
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
                        _v = (int) Double.parseDouble(_ini._getvalue("SAF", "VolumeAds",
                                BA.NumberToString(this.parent._adsvolume)));
                        continue;
                    case 9:
                        state = 12;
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
                        Common.WaitFor("complete", ba, this, this.parent._reloadchannels());
                        state = 25;
                        return;
                    case 20:
                        state = 21;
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
        _tracelog("Player_Loading", "Player " + BA.NumberToString(_p._playernumber) + " "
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
        _tracelog("Player_Error", "WARNING! Player " + BA.NumberToString(_p._playernumber) + " "
                + _playtypename(_p._getdata().PlayType) + " " + BA.NumberToString(_p._getdata().CatalogID)
                + ": " + _p._getlasterror());
        return "";
    }

    // Arms the GetNext timer: in cache mode GetNext synchronizes the settings ([SAF]) with the
    // server. GetNextTimer_Tick disables the timer, so each processing run arms it again.
    public String _startsynctimer(long _ms) throws Exception {
        _schedulenextin(_ms);
        _tracelog("StartSyncTimer", "Synchronization in " + BA.NumberToString(_ms / 1000L) + " s");
        return "";
    }

    // Arms the status timer (StatusTimer_Tick sends the status), restarting its interval from now.
    public String _startstatustimer(long _ms) throws Exception {
        _statustimer.setEnabled(false);
        _statustimer.setInterval(_ms > 0L ? _ms : 1L);
        _statustimer.setEnabled(true);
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

/**
 * Applies settings from the streamed INI text, persists them encrypted, then builds the next track
 * and passes it to LoadNextTrack.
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
// and index 1 as the time. Without the key the client clock stays as it is.
_dt = parent.__c.Regex.Split(" ",_ini._getvalue("PLAYLIST","ClientDateTime",parent.__c.DateTime.Date(parent._clientdatetime)+" "+parent.__c.DateTime.Time(parent._clientdatetime)));
parent._clientdatetime = parent.__c.DateTime.DateTimeParse(_dt[(int) (0)],_dt[(int) (1)]);
parent._deltadatetime = (long) (parent._clientdatetime-parent.__c.DateTime.getNow());
parent._settingsstore._putencrypted("DeviceDateTime",(Object)(parent.__c.DateTime.getNow()),parent._storetag);
parent._settingsstore._putencrypted("ClientDateTime",(Object)(parent._clientdatetime),parent._storetag);
parent._settingsstore._putencrypted("DeltaDateTime",(Object)(parent._deltadatetime),parent._storetag);
parent._tracelogenabled = _ini._getvalue("PLAYLIST","TraceLog",BA.NumberToString(0)).equals(BA.NumberToString(1));
parent._settingsstore._putencrypted("TraceLog",(Object)(parent._tracelogenabled),parent._storetag);
parent._reboothour = (int) (Double.parseDouble(_ini._getvalue("PLAYLIST","RebootTime",BA.NumberToString(-1))));
_version = Double.parseDouble(_ini._getvalue("PLAYLIST","RBoxAndroidVersion",BA.NumberToString(parent._appversion)));
 if (true) break;

case 5:
this.state = 8;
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
_ok = (Boolean) result[0];
;
if (true) break;

case 12:
this.state = 13;
;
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
// SleepTime is read in seconds and stored in milliseconds, e.g. 30 becomes 30000. Without the key the
// running countdown stays.
parent._countdownmillis = (long) (Double.parseDouble(_ini._getvalue("PLAYLIST","SleepTime",BA.NumberToString(parent._countdownmillis/(double)1000)))*1000);
parent._scheduleadsin((long) (10000));
 if (true) break;

case 17:
this.state = 20;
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
_track.Duration = (long) (Double.parseDouble(_ini._getvalue("PLAYLIST","Length1",BA.NumberToString(0)))*1000);
_track.PlayListID = (int) (Double.parseDouble(_ini._getvalue("PLAYLIST","PlayListID",BA.NumberToString(0))));
_track.PlayType = (int) (Double.parseDouble(_ini._getvalue("PLAYLIST","PlayType",BA.NumberToString(parent._play_type_music))));
 if (true) break;

case 24:
this.state = 29;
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
_track.Gain = (double) (Double.parseDouble(_ini._getvalue("PLAYLIST","Gain",BA.NumberToString(-3))));
_track.FileName = BA.NumberToString(_track.CatalogID);
parent._statusmessage = "";
parent._loadnexttrack(_track);
if (true) break;

            }
        }
    }
}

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
if (anywheresoftware.b4a.keywords.Common.File.IsDirectory(parent._cachedir,_name)==anywheresoftware.b4a.keywords.Common.False) { 
this.state = 10;
}if (true) break;

case 10:
this.state = 11;
if (true) break;

case 11:
this.state = 16;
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
parent._cachemap = _newmap;
_dt = (long) (anywheresoftware.b4a.keywords.Common.DateTime.getNow()-_t0);
_rate = "";
if (true) break;

case 22:
this.state = 27;
if (_dt>0) { 
this.state = 24;
}else {
this.state = 26;
}if (true) break;

case 24:
this.state = 27;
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
anywheresoftware.b4a.objects.collections.List _savedtracelog = null;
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
_savedtracelog = new anywheresoftware.b4a.objects.collections.List();
_savedtracelog.Initialize();
// Keep the trace log across the reset
_savedtracelog = (anywheresoftware.b4a.objects.collections.List) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(parent._settingsstore._getencrypted("TraceLogData",_savedtracelog.getObject(),parent._storetag)));
parent._tracelog(_subname,"Reset data");
parent._settingsstore._resettable();
parent._settingsstore._putencrypted("Host",parent._host,parent._storetag);
parent._settingsstore._putencrypted("DeviceId",parent._deviceid,parent._storetag);
parent._settingsstore._putencrypted("Token",parent._token,parent._storetag);
parent._settingsstore._putencrypted("HistoryList1",parent._historylist1.getObject(),parent._storetag);
parent._settingsstore._putencrypted("HistoryList2",parent._historylist2.getObject(),parent._storetag);
parent._settingsstore._putencrypted("TraceLogData",_savedtracelog.getObject(),parent._storetag);
parent._settingsstore._putencrypted("Channels",parent._channels,parent._storetag);
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, parent._rebuildcachemapasync());
this.state = 1;
return;
case 1:
this.state = -1;
_ok = (Boolean) result[0];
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

    // The PlayHistoryTimer ticks every 10 seconds: each tick tries to send the oldest pending
    // history block. SendHistory itself returns at once while a send is in flight, while offline
    // or without a device id and token.
    public String _playhistorytimer_tick() throws Exception {
        _sendhistory();
        return "";
    }

    // Batches queued playback events into a history block and posts the oldest pending block to the server.
    public static class ResumableSub_SendHistory extends BA.ResumableSub {
        int limit22;
        int step22;
        String _subname = "";
        int _count = 0;
        String _text = "";
        int _i = 0;
        inidata _ini = null;
        long _historydatetime = 0L;
        long _diff = 0L;
        String _url = "";
        httpjob _j = null;
        String _err = "";
        rboxapp parent;

        public ResumableSub_SendHistory(rboxapp parent) {
            this.parent = parent;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (this.state) {
                    case -1:
                        return;
                    case 0:
                        this.state = 1;
                        _subname = "SendHistory";
                        continue;
                    case 1:
                        this.state = 4;
                        if (parent._isprocessing) {
                            this.state = 3;
                        }
                        continue;
                    case 3:
                        this.state = 4;
                        return;
                    case 4:
                        this.state = 7;
                        if (parent._deviceid.equals("")) {
                            this.state = 6;
                        }
                        continue;
                    case 6:
                        this.state = 7;
                        return;
                    case 7:
                        this.state = 10;
                        if (parent._token.trim().equals("")) {
                            this.state = 9;
                        }
                        continue;
                    case 9:
                        this.state = 10;
                        return;
                    case 10:
                        this.state = 13;
                        if (parent._connected) {
                            this.state = 12;
                        }
                        continue;
                    case 12:
                        this.state = 13;
                        return;
                    case 13:
                        this.state = 26;
                        if (parent._historylist1.getSize() > 0) {
                            this.state = 15;
                        }
                        continue;
                    case 15:
                        this.state = 16;
                        _count = 0;
                        continue;
                    case 16:
                        // At most 10 events go into one history block
                        this.state = 21;
                        if (parent._historylist1.getSize() > 10) {
                            this.state = 18;
                            continue;
                        }
                        this.state = 20;
                        continue;
                    case 18:
                        this.state = 21;
                        _count = 10;
                        continue;
                    case 20:
                        this.state = 21;
                        _count = parent._historylist1.getSize();
                        continue;
                    case 21:
                        this.state = 22;
                        _text = "";
                        continue;
                    case 22:
                        // For i = count To 1 Step -1
                        this.state = 25;
                        step22 = -1;
                        limit22 = 1;
                        _i = _count;
                        this.state = 54;
                        continue;
                    case 24:
                        this.state = 55;
                        _text = _text + "[EVENT_" + BA.NumberToString(_i) + "]"
                                + BA.ObjectToString(Common.Chr(13)) + BA.ObjectToString(Common.Chr(10))
                                + BA.ObjectToString(parent._historylist1.Get(0));
                        parent._historylist1.RemoveAt(0);
                        continue;
                    case 25:
                        this.state = 26;
                        _text = "info=[HISTORY]" + BA.ObjectToString(Common.Chr(13)) + BA.ObjectToString(Common.Chr(10))
                                + "NumberOfEvents=" + BA.NumberToString(_count)
                                + BA.ObjectToString(Common.Chr(13)) + BA.ObjectToString(Common.Chr(10)) + _text;
                        parent._historylist2.InsertAt(0, _text);
                        parent._settingsstore._putencrypted("HistoryList1", parent._historylist1.getObject(), parent._storetag);
                        parent._settingsstore._putencrypted("HistoryList2", parent._historylist2.getObject(), parent._storetag);
                        continue;
                    case 26:
                        this.state = 53;
                        if (parent._historylist2.getSize() > 0) {
                            this.state = 28;
                        }
                        continue;
                    case 28:
                        {
                            this.state = 29;
                            parent._isprocessing = true;
                            _text = BA.ObjectToString(parent._historylist2.Get(0));
                            _ini = new inidata();
                            _ini._initialize(ba, _text);
                            // The block is dated by the DateTime text ("MM/dd/yyyy HH:mm:ss") of its
                            // newest entry, EVENT_1. Without one it falls back to _clientdatetime, so
                            // _diff is 0 and the block is sent.
                            String[] _dt = Regex.Split(" ", _ini._getvalue("EVENT_1", "DateTime", ""));
                            _historydatetime = _dt.length < 2 ? parent._clientdatetime : DateTime.DateTimeParse(_dt[0], _dt[1]);
                            // Age of the block in days
                            _diff = (long) ((parent._clientdatetime - _historydatetime) / (double) DateTime.TicksPerDay);
                            continue;
                        }
                    case 29:
                        this.state = 52;
                        if (Common.Abs(_diff) > 31.0) {
                            this.state = 31;
                            continue;
                        }
                        this.state = 33;
                        continue;
                    case 31:
                        this.state = 52;
                        parent._historylist2.Clear();
                        parent._settingsstore._putencrypted("HistoryList2", parent._historylist2.getObject(), parent._storetag);
                        parent._tracelog(_subname, "Outdated playback history removed");
                        continue;
                    case 33:
                        this.state = 34;
                        _url = "https://" + parent._host + "/rsc/str/histlogging.cfm";
                        continue;
                    case 34:
                        this.state = 39;
                        if (!parent._deviceid.equals("")) {
                            this.state = 36;
                        }
                        continue;
                    case 36:
                        this.state = 39;
                        _url = _url + "/did." + parent._deviceid;
                        continue;
                    case 39:
                        this.state = 40;
                        continue;
                    case 40:
                        this.state = 45;
                        if (!parent._token.equals("")) {
                            this.state = 42;
                        }
                        continue;
                    case 42:
                        this.state = 45;
                        _url = _url + "/tok." + parent._token;
                        continue;
                    case 45:
                        this.state = 46;
                        parent._tracelog(_subname, "URL " + _url.replace("/tok." + parent._token, "/tok.***"));
                        parent._prepareadsrequest();
                        _j = new httpjob();
                        _j._initialize(ba, "", parent);
                        _j._poststring(_url, _text);
                        _j._additionaldata = _text;
                        _j._getrequest().SetHeader("User-Agent",
                                parent._appname + " PEARL (OS: " + parent._osversion + ")");
                        _j._getrequest().SetHeader("TTLParam", parent._ttlparam);
                        Common.WaitFor("jobdone", ba, this, _j);
                        this.state = 56;
                        return;
                    case 46:
                        this.state = 51;
                        if (_j._response.getStatusCode() == 200) {
                            this.state = 48;
                            continue;
                        }
                        this.state = 50;
                        continue;
                    case 48:
                        this.state = 51;
                        parent._historylist2.RemoveAt(0);
                        parent._settingsstore._putencrypted("HistoryList2", parent._historylist2.getObject(), parent._storetag);
                        continue;
                    case 50:
                        this.state = 51;
                        _err = parent._getresponsestatusdescription(_j);
                        parent._tracelog(_subname, "SendHistory: " + _err);
                        continue;
                    case 51:
                        this.state = 52;
                        _j._release();
                        continue;
                    case 52:
                        this.state = 53;
                        continue;
                    case 53:
                        this.state = -1;
                        parent._isprocessing = false;
                        continue;
                    case 54:
                        this.state = 25;
                        if (step22 > 0 && _i <= limit22 || step22 < 0 && _i >= limit22) {
                            this.state = 24;
                        }
                        continue;
                    case 55:
                        this.state = 54;
                        _i += step22;
                        continue;
                    case 56:
                        this.state = 46;
                        _j = (httpjob) result[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

	// Reports the player status to the server and runs the command it sends back.
	public static class ResumableSub_SendStatus extends BA.ResumableSub {
		public ResumableSub_SendStatus(rboxapp parent) {
			this.parent = parent;
		}
		rboxapp parent;
		String _subname = "";
		String _url = "";
		httpjob _j = null;
		boolean _wasplaying = false;
		anywheresoftware.b4a.objects.collections.List _emptylist = null;
		boolean _ok = false;
		String _info = "";

		@Override
		public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
            switch (state) {
                case -1:
					return;

                case 0:
                    state = 1;
					this._subname = "SendStatus";
                case 1:
                    state = 6;
					if (this.parent._deviceid.equals("")) { 
                        state = 3;
                    }
					if (true) break;
                case 3:
                    state = 6;
					if (true) return;
                case 6:
                    state = 7;
					;
                case 7:
                    state = 12;
					if (parent._token.trim().equals("") == true) { 
                        state = 9;
                    }
					if (true) break;
                case 9:
                    state = 12;
					if (true) return;
                case 12:
                    state = 13;
					;
					this.parent._adtimer.setEnabled(false);
					this.parent._adtimer.setInterval(anywheresoftware.b4a.keywords.Common.DateTime.TicksPerMinute);
					this.parent._adtimer.setEnabled(true);
					this._url = "https://"+this.parent._host+"/rsc/module/acmemusic/monitor/status/update.cfm"+"/did."+this.parent._deviceid+"/tok."+this.parent._token+"/status."+BA.NumberToString(this.parent._playerstatus);
					// the session token is masked in the trace log
					this.parent._tracelog(this._subname,"URL "+this._url.replace("/tok."+this.parent._token,"/tok.***"));
					this.parent._prepareadsrequest();
					this._j = new httpjob();
					this._j._initialize(ba,"",this.parent);
					this._j._download(this._url);
					this._j._getrequest().SetHeader("User-Agent",this.parent._appname+" PEARL (OS: "+this.parent._osversion+")");
					this._j._getrequest().SetHeader("TTLParam",this.parent._ttlparam);
					anywheresoftware.b4a.keywords.Common.WaitFor("jobdone", ba, this, (Object)(this._j));
					this.state = 68;
					return;
				case 68:
                    state = 13;
					this._j = (httpjob) result[0];
					;
                case 13:
                    state = 67;
					if (this._j._response.getStatusCode()==200) { 
                        state = 15;
                    }
					if (true) break;
                case 15:
                    state = 16;
					;
                case 16:
                    state = 19;
					if (this._j._getstring().equals("") == false) { 
                        state = 18;
                    }
					if (true) break;
                case 18:
                    state = 19;
					this.parent._tracelog(this._subname,"Command: "+this._j._getstring());
                case 19:
                    state = 66;
					switch (BA.switchObjectToInt(this._j._getstring().toUpperCase().trim(),"UPDATE","REBOOT","PLAY","STOP","RESET DATA","CACHE CLEAR","INFO")) {
                        case 0:
                            state = 21;
							break;
                        case 1:
                            state = 29;
							break;
                        case 2:
                            state = 37;
							break;
                        case 3:
                            state = 43;
							break;
                        case 4:
                            state = 45;
							break;
                        case 5:
                            state = 55;
							break;
                        case 6:
                            state = 65;
							break;
                    }
					if (true) break;
                case 21:
                    state = 22;
					;
                case 22:
                    state = 27;
					if (this.parent._hasroot) { 
                        state = 24;
                    }
					else {
                        state = 26;
                    }
					if (true) break;
                case 24:
                    state = 27;
					this.parent._processupdatestate();
					if (true) break;
                case 26:
                    state = 27;
					this.parent._tracelog(this._subname,"Remote updating is not possible on this device");
					if (true) break;
                case 27:
                    state = 66;
					;
					if (true) break;
                case 29:
                    state = 30;
					;
                case 30:
                    state = 35;
					if (this.parent._hasroot) { 
                        state = 32;
                    }
					else {
                        state = 34;
                    }
					if (true) break;
                case 32:
                    state = 35;
					this.parent._reboot();
					if (true) break;
                case 34:
                    state = 35;
					this.parent._tracelog(this._subname,"This device cannot be rebooted remotely");
					if (true) break;
                case 35:
                    state = 66;
					;
					if (true) break;
                case 37:
                    state = 38;
					;
                case 38:
                    state = 41;
					if (this.parent._state!=this.parent._state_off) { 
                        state = 40;
                    }
					if (true) break;
                case 40:
                    state = 41;
					this.parent._stopplayback();
					anywheresoftware.b4a.keywords.Common.Sleep(this.parent.getActivityBA(),this,3000);
					this.state = 69;
					return;
				case 69:
                    state = 41;
					;
                case 41:
                    state = 66;
					this.parent._play(this.parent._play_mode_manually);
					if (true) break;
                case 43:
                    state = 66;
					this.parent._stopplayback();
					anywheresoftware.b4a.keywords.Common.CallSubDelayed(ba,parent._main.getObject(),"Stopped");
					if (true) break;
                case 45:
                    state = 46;
					this._wasplaying = this.parent._state!=this.parent._state_off;
                case 46:
                    state = 49;
					if (this._wasplaying) { 
                        state = 48;
                    }
					if (true) break;
                case 48:
                    state = 49;
					this.parent._stopplayback();
					anywheresoftware.b4a.keywords.Common.Sleep(this.parent.getActivityBA(),this,3000);
					this.state = 70;
					return;
				case 70:
                    state = 49;
					;
                case 49:
                    state = 50;
					this._emptylist = new anywheresoftware.b4a.objects.collections.List();
					this._emptylist.Initialize();
					this.parent._settingsstore._putencrypted("TraceLogData",(Object)(this._emptylist.getObject()),this.parent._storetag);
					this.parent._settingsstore._putencrypted("HistoryList1",(Object)(this._emptylist.getObject()),this.parent._storetag);
					this.parent._settingsstore._putencrypted("HistoryList2",(Object)(this._emptylist.getObject()),this.parent._storetag);
					this.parent._resetdata();
					if (true) break;
                case 50:
                    state = 53;
					if (this._wasplaying) { 
                        state = 52;
                    }
					if (true) break;
                case 52:
                    state = 53;
					this.parent._play(this.parent._play_mode_manually);
					if (true) break;
                case 53:
                    state = 66;
					;
					if (true) break;
                case 55:
                    state = 56;
					this._wasplaying = this.parent._state!=this.parent._state_off;
                case 56:
                    state = 59;
					if (this._wasplaying) { 
                        state = 58;
                    }
					if (true) break;
                case 58:
                    state = 59;
					this.parent._stopplayback();
					anywheresoftware.b4a.keywords.Common.Sleep(this.parent.getActivityBA(),this,3000);
					this.state = 71;
					return;
				case 71:
                    state = 59;
					;
                case 59:
                    state = 60;
					// Suspends until CacheClear raises "complete". Playback is resumed only after
					// that.
					anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, (Object)(this.parent._cacheclear()));
					this.state = 72;
					return;
				case 72:
                    state = 60;
					this._ok = (Boolean) result[0];
					;
                case 60:
                    state = 63;
					if (this._wasplaying) { 
                        state = 62;
                    }
					if (true) break;
                case 62:
                    state = 63;
					this.parent._play(this.parent._play_mode_manually);
					if (true) break;
                case 63:
                    state = 66;
					;
					if (true) break;
                case 65:
                    state = 66;
					this._info = BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(13))+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(10))+"Version="+BA.NumberToString(this.parent._appversion)+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(13))+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(10))+"TTLParam="+this.parent._ttlparam+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(13))+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(10))+"FreeSpace="+BA.NumberToString(this.parent._getfreespacemb())+"MB."+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(13))+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(10))+"Token="+this.parent._token+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(13))+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(10));
					this._info = this._info+"Rooted="+BA.ObjectToString(this.parent._hasroot);
					this._info = this._info+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(13))+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(10))+"OS=Android"+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(13))+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(10))+"SdkVersion="+BA.NumberToString(this.parent._phone.getSdkVersion())+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(13))+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(10))+"Package="+anywheresoftware.b4a.keywords.Common.Application.getPackageName();
					this.parent._tracelog(this._subname,this._info);
					if (true) break;
                case 66:
                    state = 67;
					;
                case 67:
                    state = -1;
					this._j._release();
					;
            }
        }
		}
	}
	// Appends a line to the trace log buffer and stores the buffer.
	public static class ResumableSub_TraceLog extends BA.ResumableSub {
		public ResumableSub_TraceLog(rboxapp parent,String _subname,String _message) {
			this.parent = parent;
			this._subname = _subname;
			this._message = _message;
		}
		rboxapp parent;
		String _subname;
		String _message;

		@Override
		public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
            switch (state) {
                case -1:
					return;

                case 0:
                    state = 1;
					parent._tracelogdata.Add("C "+anywheresoftware.b4a.keywords.Common.DateTime.Date(parent._clientdatetime)+" "+anywheresoftware.b4a.keywords.Common.DateTime.Time(parent._clientdatetime)+" - R-Box "+BA.NumberToString(parent._appversion)+" "+parent._osversion+" "+_subname+": "+_message.replace("error","problem").replace("Error","Problem").replace("ERROR","PROBLEM"));
                case 1:
                    state = 4;
					if (parent._tracelogdata.getSize()>1000) { 
                        state = 3;
                    }
					if (true) break;
                case 3:
                    state = 4;
					parent._tracelogdata.RemoveAt((int) (0));
                case 4:
                    state = -1;
					anywheresoftware.b4a.keywords.Common.Sleep(parent.getActivityBA(),this,0);
					this.state = 5;
					return;
                case 5:
                    state = -1;
					parent._settingsstore._putencrypted("TraceLogData",(Object)(parent._tracelogdata.getObject()),parent._storetag);
					;
            }
        }
		}
	}
	// Uploads up to 100 buffered trace lines and drops them once the server accepted them.
	public static class ResumableSub_TracelogTimer_Tick extends BA.ResumableSub {
		public ResumableSub_TracelogTimer_Tick(rboxapp parent) {
			this.parent = parent;
		}
		int limit17;
		int limit32;
		int step17;
		int step32;
		rboxapp parent;
		String _subname = "";
		int _count = 0;
		String _text = "";
		int _i = 0;
		String _url = "";
		httpjob _j = null;

		@Override
		public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
            switch (state) {
                case -1:
					return;

                case 0:
                    state = 1;
					this._subname = "TracelogTimer_Tick";
                case 1:
                    state = 4;
					if (parent._tracelogenabled == anywheresoftware.b4a.keywords.Common.False) { 
                        state = 3;
                    }
					if (true) break;
                case 3:
                    state = 4;
					if (true) return;
                case 4:
                    state = 7;
					// _tracelogsending is a busy flag. It is set before the upload and cleared
					// at the end, so a tick that comes during an upload returns here.
					if (parent._tracelogsending == anywheresoftware.b4a.keywords.Common.True) { 
                        state = 6;
                    }
					if (true) break;
                case 6:
                    state = 7;
					if (true) return;
                case 7:
                    state = 10;
					if (parent._connected) { 
                        state = 9;
                    }
					if (true) break;
                case 9:
                    state = 10;
					if (true) return;
                case 10:
                    state = 13;
					if (parent._tracelogdata.getSize()<10) { 
                        state = 12;
                    }
					if (true) break;
                case 12:
                    state = 13;
					if (true) return;
                case 13:
                    state = 14;
					parent._tracelogsending = anywheresoftware.b4a.keywords.Common.True;
					this._count = (int) (anywheresoftware.b4a.keywords.Common.Min(100,parent._tracelogdata.getSize()));
					this._text = "";
                case 14:
					{
                        state = 28;
						this.step17 = 1;
                        this.limit17 = _count;
						this._i = 1 ;
                    }
					if (true) break;
                case 28:
                    state = 17;
					if ((this.step17 > 0 && this._i <= this.limit17) || (this.step17 < 0 && this._i >= this.limit17)) { 
                        state = 16;
                    }
					if (true) break;
                case 16:
					state = 29;
                    this._text = this._text+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(13))+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(10))+BA.ObjectToString(parent._tracelogdata.Get(_i-1));
                case 29:
					state = 28;
					this._i += this.step17;
					if (true) break;
                case 17:
                    state = 18;
					this._text = this._text+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(13))+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(10))+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(13))+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(10));
					this._text = this._text.replace("$","").replace("&","");
					this._text = "did="+parent._deviceid+"&traceData="+this._text;
					this._url = "https://"+parent._host+"/module/acmemusic/trace/log_data.cfm";
					parent._tracelog(this._subname,"URL "+this._url);
					this._j = new httpjob();
					this._j._initialize(ba,"",parent);
					this._j._poststring(this._url,this._text);
					this._j._getrequest().SetHeader("User-Agent",parent._appname+" PEARL (OS: "+parent._osversion+")");
					this._j._getrequest().SetHeader("TTLParam",parent._ttlparam);
					anywheresoftware.b4a.keywords.Common.WaitFor("jobdone", ba, this, (Object)(this._j));
					this.state = 30;
					return;
				case 30:
                    state = 18;
					this._j = (httpjob) result[0];
					;
                case 18:
                    state = 27;
					if (this._j._response.getStatusCode()==200) { 
                        state = 20;
                    }
					else {
                        state = 26;
                    }
					if (true) break;
                case 20:
                    state = 21;
					;
                case 21:
                    state = 24;
					{
                        state = 31;
						this.step32 = 1;
                        this.limit32 = _count;
						this._i = 1 ;
                    }
					if (true) break;
                case 31:
                    state = 24;
					if ((this.step32 > 0 && this._i <= this.limit32) || (this.step32 < 0 && this._i >= this.limit32)) { 
                        state = 23;
                    }
					if (true) break;
                case 23:
					state = 32;
                    parent._tracelogdata.RemoveAt((int) (0));
                case 32:
					state = 31;
					this._i += this.step32;
					if (true) break;
                case 24:
                    state = 27;
					parent._settingsstore._putencrypted("TraceLogData",(Object)(parent._tracelogdata.getObject()),parent._storetag);
					if (true) break;
                case 26:
                    state = 27;
					parent._tracelog(this._subname,"Tracelog: "+BA.NumberToString(this._j._response.getStatusCode())+" "+this._j._errormessage);
                case 27:
                    state = -1;
					this._j._release();
					parent._tracelogsending = anywheresoftware.b4a.keywords.Common.False;
					;
            }
        }
		}
	}

	// UPDATE command of the server (SendStatus runs it on devices with root only). The new version
	// is downloaded and installed at once (GetUpdate installs when the state is UPDATE_MANUALLY).
	// A version already downloaded is installed now. A download already running is switched to
	// install at once when it ends.
	public String _processupdatestate() throws Exception {
		if (_updatestate == _update_downloaded) {
			_tracelog("ProcessUpdateState", "Install the downloaded update");
			_update();
		}
		else if (_updatestate == _update_automatically || _updatestate == _update_manually) {
			_updatestate = _update_manually;
			_tracelog("ProcessUpdateState", "The update is being downloaded. It is installed when the download ends");
		}
		else {
			_tracelog("ProcessUpdateState", "Update requested by the server");
			_updatestate = _update_manually;
			_getupdate();
		}
		return "";
	}

	public static class ResumableSub_Update extends BA.ResumableSub {
		public ResumableSub_Update(com.syverel.rbox.rboxapp parent) {
			this.parent = parent;
		}
		com.syverel.rbox.rboxapp parent;
		String _subname = "";
		String _apkname = "";
		RootCmd _rootcmd = null;

		@Override
		public void resume(BA ba, Object[] result) throws Exception{

            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        this.state = 1;
                        _subname = "Update";
                        parent._updatestate = parent._update_none;
                        parent._statusmessage = "Updating...";
                        parent._tracelog(_subname,"Start updating");
                        _apkname = "update.apk";
                        if (true) break;

                    case 1:
                        // with root the apk is installed here, otherwise the regular installer is used
                        this.state = 36;
                        if (parent._hasroot) {
                            this.state = 3;
                        }
                        else {
                            this.state = 35;
                        }
                        if (true) break;

                    case 3:
                        this.state = 4;
                        if (true) break;

                    case 4:
                        this.state = 33;
                        if (File.getExternalWritable()) {
                            this.state = 6;
                        }
                        else {
                            this.state = 28;
                        }
                        if (true) break;

                    case 6:
                        this.state = 7;
                        if (true) break;

                    case 7:
                        this.state = 26;
                        if (File.Exists(starter._fileprovider._shareddir,_apkname)) {
                            this.state = 9;
                        }
                        else {
                            this.state = 21;
                        }
                        if (true) break;

                    case 9:
                        this.state = 10;
                        _rootcmd = new RootCmd();
                        if (true) break;

                    case 10:
                        this.state = 19;
                        if (!_rootcmd.InstallApk(File.Combine(starter._fileprovider._shareddir,_apkname))) {
                            this.state = 12;
                        }
                        else {
                            this.state = 18;
                        }
                        if (true) break;

                    case 12:
                        this.state = 13;
                        parent._hasroot = parent.__c.False;
                        parent._statusmessage = "Update Error #1";
                        parent._tracelog(_subname,"InstallApk Error");
                        if (true) break;

                    case 13:
                        this.state = 16;
                        if (parent._state != parent._state_off) {
                            this.state = 15;
                        }
                        if (true) break;

                    case 15:
                        this.state = 16;
                        parent.__c.Sleep(parent.getActivityBA(),this,(int) (3000));
                        this.state = 37;
                        return;
                    case 37:
                        this.state = 16;
                        parent._play(parent._play_mode_automatically);
                        if (true) break;

                    case 16:
                        this.state = 19;
                        if (true) break;

                    case 18:
                        this.state = 19;
                        parent._tracelog(_subname,"ok");
                        if (true) break;

                    case 19:
                        this.state = 26;
                        if (true) break;

                    case 21:
                        this.state = 22;
                        parent._hasroot = parent.__c.False;
                        parent._statusmessage = "Update Error #2";
                        parent._tracelog(_subname,"Update Error. Apk not found");
                        if (true) break;

                    case 22:
                        this.state = 25;
                        if (parent._state != parent._state_off) {
                            this.state = 24;
                        }
                        if (true) break;

                    case 24:
                        this.state = 25;
                        parent.__c.Sleep(parent.getActivityBA(),this,(int) (3000));
                        this.state = 38;
                        return;
                    case 38:
                        this.state = 25;
                        parent._play(parent._play_mode_automatically);
                        if (true) break;

                    case 25:
                        this.state = 26;
                        if (true) break;

                    case 26:
                        this.state = 33;
                        if (true) break;

                    case 28:
                        this.state = 29;
                        parent._hasroot = parent.__c.False;
                        parent._statusmessage = "Update Error #3";
                        parent._tracelog(_subname,"Update Error. ExternalWritable=false");
                        if (true) break;

                    case 29:
                        this.state = 32;
                        if (parent._state != parent._state_off) {
                            this.state = 31;
                        }
                        if (true) break;

                    case 31:
                        this.state = 32;
                        parent.__c.Sleep(parent.getActivityBA(),this,(int) (3000));
                        this.state = 39;
                        return;
                    case 39:
                        this.state = 32;
                        parent._play(parent._play_mode_automatically);
                        if (true) break;

                    case 32:
                        this.state = 33;
                        if (true) break;

                    case 33:
                        this.state = 36;
                        if (true) break;

                    case 35:
                        this.state = 36;
                        parent._installapk(_apkname);
                        if (true) break;

                    case 36:
                        this.state = -1;
                        if (true) break;
                }
            }
        }
	}
	public static class ResumableSub_ValidateCacheFastAsync extends BA.ResumableSub {
		public ResumableSub_ValidateCacheFastAsync(com.syverel.rbox.rboxapp parent) {
			this.parent = parent;
		}
		com.syverel.rbox.rboxapp parent;
		long _fscount = 0L;
		boolean _ok = false;

		@Override
		public void resume(BA ba, Object[] result) throws Exception{

            while (true) {
                switch (state) {
                    case -1:
                        parent.__c.ReturnFromResumableSub(this,null);
                        return;
                    case 0:
                        this.state = 1;
                        parent.__c.WaitFor("complete", ba, this,(Object)(parent._countdirasync(parent._cachedir)));
                        this.state = 8;
                        return;
                    case 8:
                        this.state = 1;
                        _fscount = (Long) result[0];
                        if (true) break;

                    case 1:
                        // a negative count means the directory could not be read
                        this.state = 4;
                        if (_fscount<0L) {
                            this.state = 3;
                        }
                        if (true) break;

                    case 3:
                        this.state = 4;
                        parent._tracelog("ValidateCacheFastAsync","Can't access MusicDir");
                        parent.__c.ReturnFromResumableSub(this,parent.__c.False);
                        return;

                    case 4:
                        this.state = 7;
                        if (_fscount==parent._cachemap.getSize()) {
                            this.state = 6;
                        }
                        if (true) break;

                    case 6:
                        this.state = 7;
                        parent.__c.ReturnFromResumableSub(this,parent.__c.True);
                        return;

                    case 7:
                        this.state = -1;
                        parent._tracelog("ValidateCacheFastAsync","Mismatch: FS=" + parent.__c.SmartStringFormatter("",(Object)(_fscount)) + ", CacheMap=" + parent.__c.SmartStringFormatter("",(Object)(parent._cachemap.getSize())) + ". Rebuilding...");
                        parent.__c.WaitFor("complete", ba, this,(Object)(parent._rebuildcachemapasync()));
                        this.state = 9;
                        return;
                    case 9:
                        this.state = -1;
                        _ok = (Boolean) result[0];
                        parent.__c.ReturnFromResumableSub(this,_ok);
                        return;
                }
            }
        }
	}
}
