package com.syverel.rbox;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Bit;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.object.B4XEncryption;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;

public class rboxapp extends B4AClass.ImplB4AClass implements BA.SubDelegator {

	/**
	 * Runs one download-timer tick as a resumable state machine. Each tick handles at most the
	 * head of downloadList, and every exit path sets the next tick's delay with _setplayinterval.
	 */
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
								// The timer is stopped first so that no second tick starts while
								// this one is waiting on the HTTP job.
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
								// No download takes place while updateState equals any of the
								// three update values. The check is retried in 10 s.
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
								// A negative free-space value skips this check. From 0 to 499 MB,
								// the whole queue is dropped, not just the head.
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
								// The head entry is read here. The empty-list case has already
								// returned above, so index 0 exists.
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
								// A file that already exists counts as cached only above 10000
								// bytes. A smaller file is deleted and removed from cacheMap so it
								// is fetched again later. In both cases the head entry is dropped
								// and the next tick runs in 1 s.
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
								// A failed delete is only logged. The cacheMap entry is still
								// removed in state 27.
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
								// Each parameter is appended only if the URL lacks it, always in
								// the order filetype, did, tok. For example, ".../x" with fileType
								// 2 becomes ".../x/filetype.2/did.<deviceId>/tok.<token>".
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
								// The sub suspends here and resumes in state 71 with the finished
								// job in result[0]. The track is read back from the job it was
								// attached to.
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
								// For a 204 response, the head entry is removed only if it still
								// has the same CatalogID, because the list can change during the
								// wait.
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
								// For any other non-200 status, the entry stays queued and is
								// retried in 10 s.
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
								// If the declared length differs from _getcontentlength, nothing
								// is written. The entry stays queued for a retry in 10 s.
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
								// storeTag as the password.
								_bytes = _c.Encrypt(Bit.InputStreamToBytes(_j._getinputstream().getObject()), this.parent._storetag);
								_output = new File.OutputStreamWrapper();
								// Append is false, so an existing file is overwritten.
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
								// As with 204, the head is removed only if it still matches the
								// downloaded CatalogID.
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
					// A catchState of 0 means no try block is active, so the exception propagates.
					// Otherwise control jumps to the handler state, and the exception is kept for
					// LastException.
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
			_in = (java.io.InputStream) _j._getinputstream().getObject();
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
}
