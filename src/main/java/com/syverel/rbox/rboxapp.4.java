package com.syverel.rbox;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Bit;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.IntentWrapper;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.phone.Phone;
import java.security.MessageDigest;
import java.util.Locale;

public class rboxapp extends B4AClass.ImplB4AClass implements BA.SubDelegator {
	public Common __c = null;
	public int _state_off = 0;
	public int _update_none = 0;
	public int _status_stopped = 0;
	public String _host = "";
	public String _token = "";
	public String _statusmessage = "";
	public String _countdowntext = "";
	public String _deviceid = "";
	public String _storetag = "";
	public String _appname = "";
	public int _playerstate = 0;
	public boolean _cachemode = false;
	public _trackdata _currenttrack = null;
	public _trackdata _nexttrack = null;
	public audioplayer _mainplayer = null;
	public audioplayer _adplayer = null;
	public audioplayer _iadplayer = null;
	public inidata _scheduleini = null;
	public inidata _cacheini = null;
	public keyvaluestore _settingsstore = null;
	public String _ttlparam = "";
	public String _osversion = "";
	public Timer _adstimer = null;
	public Timer _scheduletimer = null;
	public Timer _getnexttimer = null;
	public List _adqueue = null;
	public List _downloadlist = null;
	public boolean _isadplaying = false;
	public boolean _gainenabled = false;
	public long _countdownmillis = 0L;
	public int _adsvolume = 0;
	public int _musicvolume = 0;
	public int _adsvlms = 0;
	public int _mscvlms = 0;
	public int _state = 0;
	public int _updstate = 0;
	public double _gain = 0.0;
	public boolean _cleaning = false;

	public static class _trackdata {
		public boolean IsInitialized;
		public int ScheduleID;
		public int EventIndex;
		public int PlayIndex;
		public int CatalogID;
		public long Duration;
		public long Position;
		public int PlayListID;
		public int PlayType;
		public int Volume;
		public double Gain;
		public boolean IsFadeOut;
		public boolean IsCachingMode;
		public boolean IsSavePlayIndex;
		public int PlayerNumbr;
		public String Url;
		public String Dir;
		public String Title;
		public String TempDir;
		public String FileName;
		public String TempFileName;
		public String Descript;

		/**
		 * Resets every field. _stopplayback uses this to clear the current and next tracks.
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

	public static class _filemeta {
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
					BA.ObjectToString(starter.fileProvider._getfileuri(_filename)));
			// Flag value 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the installer read the
			// content URI.
			_i.setFlags(Bit.Or(_i.getFlags(), 1));
		} else {
			_i.Initialize("android.intent.action.VIEW",
					"file://" + File.Combine(starter.fileProvider._sharedfolder, _filename));
			_i.SetType("application/vnd.android.package-archive");
		}
		Common.StartActivity(ba, _i.getObject());
		return "";
	}

	public void _sendstatus() throws Exception {
		new ResumableSub_SendStatus(this).resume(ba, null);
	}

	public String _loadscheduleeventsettings() throws Exception {
		if (_scheduleini.HasEntries()) {
			// Values are parsed as double and truncated, so "3.0" reads as 3. A non-numeric value
			// throws NumberFormatException.
			int _scheduleid = (int) Double.parseDouble(_scheduleini.GetValue("SCHEDULE", "ID",
					BA.NumberToString(0)));
			int _numberofevents = (int) Double.parseDouble(_scheduleini.GetValue("SCHEDULE", "NumberOfEvents",
					BA.NumberToString(0)));
			_tracelog("SetActualVolume",
					"ScheduleID=" + BA.NumberToString(_scheduleid) + ". NumberOfEvents="
							+ BA.NumberToString(_numberofevents));
			int _iev = _getcurrenteventindex();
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
				if ((int) Double.parseDouble(_scheduleini.GetValue("EVENT_" + BA.NumberToString(_eventnumber),
						"NumberOfEntries", BA.NumberToString(0))) > 0) {
					_adsvlms = (int) Double.parseDouble(_scheduleini.GetValue("EVENT_"
							+ BA.NumberToString(_eventnumber), "VolumeAds", BA.NumberToString(_adsvolume)));
					_mscvlms = (int) Double.parseDouble(_scheduleini.GetValue("EVENT_"
							+ BA.NumberToString(_eventnumber), "VolumeMusic", BA.NumberToString(_musicvolume)));
					return "";
				}
			}
			return "";
		}
		// Without a loaded schedule, the configured default volumes apply.
		_adsvlms = _adsvolume;
		_mscvlms = _musicvolume;
		return "";
	}

	public String _prepareadsrequest() throws Exception {
		return "";
	}

	public String _statustimer_tick() throws Exception {
		_sendstatus();
		return "";
	}

	public String _stopplayback() throws Exception {
		_tracelog("Stop", "ENTER");
		// Set first so that pending async work, such as an ads request waiting in AdsTimer_Tick,
		// sees the off state and drops its result.
		_playerstate = _state_off;
		_updstate = _update_none;
		if (!_mainplayer.IsStopped()) {
			_mainplayer.FadeAndStop();
		}
		if (!_adplayer.IsStopped()) {
			_adplayer.FadeAndStop();
		}
		if (!_iadplayer.IsStopped()) {
			_iadplayer.FadeAndStop();
		}
		_gain = 0.0;
		_statusmessage = "";
		_countdowntext = "";
		_nexttrack.Initialize();
		_currenttrack.Initialize();
		_getnexttimer.setEnabled(false);
		_adstimer.setEnabled(false);
		_scheduletimer.setEnabled(false);
		_adqueue.Clear();
		_downloadlist.Clear();
		_countdownmillis = 0L;
		_isadplaying = false;
		// The state is reset before the status is sent, so the server receives the stopped state.
		_state = _status_stopped;
		_sendstatus();
		_cleaning = false;
		return "";
	}

	/**
	 * True only when all three players are stopped.
	 */
	public boolean _stopped() throws Exception {
		return _mainplayer.IsStopped() && _adplayer.IsStopped()
				&& _iadplayer.IsStopped();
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

	/**
	 * Returns a wrapper so callers can Wait For its completion.
	 */
	public Common.ResumableSubWrapper _validatecachefastasync() throws Exception {
		ResumableSub_ValidateCacheFastAsync rsub = new ResumableSub_ValidateCacheFastAsync(this);
		rsub.resume(ba, null);
		return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
	}

	public double _adjustvolume(int _volumelevel, double _gaindb) throws Exception {
		// With gain disabled, the input level is returned unchanged.
		if (!_gainenabled) {
			_tracelog("VolumeAdjustment", "Gain not set");
			return _volumelevel;
		}
		// A gain of exactly 0 dB counts as unset and becomes -4 dB, so a flat 0 dB can never be
		// applied.
		if (_gaindb == 0.0) {
			_tracelog("VolumeAdjustment", "Gain not set. Set default value: " + BA.NumberToString(-4.0));
			_gaindb = -4.0;
		}
		// Converts the gain in dB into a linear factor
		double _p = Common.Power(10.0, _gaindb / 20.0);
		// Example: -4 dB gives 10^(-0.2), about 0.631, so level 80 becomes 50, truncated toward
		// zero.
		double _level = _volumelevel;
		long _res = (long) (_level * _p);
		_tracelog("VolumeAdjustment",
				"InputLevel " + BA.NumberToString(_volumelevel) + " Gain " + BA.NumberToString(_gaindb)
						+ "db. OutputLevel " + BA.NumberToString(_res));
		return _res;
	}

	@Override
	public Object callSub(String _subname, Object _sender, Object[] _args) throws Exception {
		// The sender is stored before dispatch. Names other than PLAYING and STOPPED return
		// SubNotFound.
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
		// Each char is cut to its low 8 bits. Characters above U+00FF therefore hash the same as
		// other characters sharing those bits.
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
			// Pads bytes below 0x10 to two digits so the result is always 32 hex characters.
			if (value < 16) {
				buffer.append("0");
			}
			buffer.append(Integer.toHexString(value));
		}
		return buffer.toString();
	}

	public static String bytes2Hex(byte[] bytes) {
		// Produces two lowercase hex digits per byte. An empty array gives "".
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
		// Empty text, or SHA-1 being unavailable, yields null. Otherwise the result is 40 hex
		// characters.
		if (!"".equals(text)) {
			MessageDigest instance;
			try {
				instance = MessageDigest.getInstance("SHA-1");
			} catch (Exception e) {
				return null;
			}
			// Uses the platform default charset, so non-ASCII text is hashed from different bytes
			// than in getMD5.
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
					// Disabled while the request is pending so the timer cannot start an
					// overlapping request. The code paths below re-arm it.
					parent._adstimer.setEnabled(false);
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
					// Suspends until the job's JobDone event arrives. State 19 then takes the
					// finished job from result.
					Common.WaitFor("jobdone", ba, this, _j);
					state = 19;
					return;
				}
				case 7:
					state = 10;
					// If playback was stopped during the request, the response is discarded and
					// the timer is not re-armed.
					if (parent._playerstate == parent._state_off) {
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
					// A failed request is retried after 10000 ms, which is 10 seconds.
					parent._startadstimer(10000L);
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
					// In cache mode, the full ads schedule is stored encrypted under "Ads" before
					// _loadads reads it.
					parent._settingsstore._putencrypted("Ads",
							_j._getstring(), parent._storetag);
					_j._release();
					parent._loadads();
					continue;
				}
				case 17: {
					state = 18;
					parent._tracelog(_subname, "The iads schedule is set");
					parent._cacheini._initialize(ba, _j._getstring());
					_j._release();
					// Outside cache mode, only the iads schedule is kept in memory and refreshed
					// every 300000 ms, which is 5 minutes.
					parent._startadstimer(300000L);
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
}
