package com.syverel.rbox;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.phone.Phone;

/**
 * Holds the device, session and playback state that the resumable subs below read and change.
 */
public class rboxapp extends B4AClass.ImplB4AClass implements BA.SubDelegator {
	

	// Reports the player status to the server and runs the command it sends back.
	public static class ResumableSub_SendStatus extends BA.ResumableSub {
		public ResumableSub_SendStatus(rboxapp parent) {
			this.parent = parent;
		}
		rboxapp parent;
		String _subname = "";
		String _url = "";
		httpjob _j = null;
		boolean _e = false;
		anywheresoftware.b4a.objects.collections.List _list1 = null;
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
					// Without a device id nothing is sent. The sub returns before the ad timer is
					// touched or a job is created, so there is nothing to release.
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
					// The token is trimmed first, so a token made only of spaces also stops the
					// status call.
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
					// Disabling and then re-enabling restarts the countdown, so the next ad tick
					// comes a full minute after this status call.
					this.parent._adtimer.setEnabled(false);
					this.parent._adtimer.setInterval(anywheresoftware.b4a.keywords.Common.DateTime.TicksPerMinute);
					this.parent._adtimer.setEnabled(true);
					// The device id, token and numeric player state travel as path segments, not
					// as query parameters.
					this._url = "https://"+this.parent._host+"/rsc/module/acmemusic/monitor/status/update.cfm"+"/did."+this.parent._deviceid+"/tok."+this.parent._token+"/status."+BA.NumberToString(this.parent._playerstatus);
					// the session token is masked in the trace log
					this.parent._tracelog(this._subname,"URL "+this._url.replace("/tok."+this.parent._token,"/tok.***"));
					this.parent._prepareadsrequest();
					this._j = new httpjob();
					this._j._initialize(ba,"",this.parent);
					this._j._download(this._url);
					this._j._getrequest().SetHeader("User-Agent",this.parent._appname+" PEARL (OS: "+this.parent._osversion+")");
					this._j._getrequest().SetHeader("TTLParam",this.parent._ttlparam);
					// The sub is suspended here and resumes in state 68 with the finished job as
					// result[0].
					anywheresoftware.b4a.keywords.Common.WaitFor("jobdone", ba, this, (Object)(this._j));
					this.state = 68;
					return;
				case 68:
                    state = 13;
					this._j = (httpjob) result[0];
					;
                case 13:
                    state = 67;
					// Any status other than 200 skips all command handling and goes straight to
					// releasing the job.
					if (this._j._response.getStatusCode()==200) { 
                        state = 15;
                    }
					if (true) break;
                case 15:
                    state = 16;
					;
                case 16:
                    state = 19;
					// An empty body is not logged. It also matches no command below, so nothing
					// runs.
					if (this._j._getstring().equals("") == false) { 
                        state = 18;
                    }
					if (true) break;
                case 18:
                    state = 19;
					this.parent._tracelog(this._subname,"Command: "+this._j._getstring());
                case 19:
                    state = 66;
					// The body is trimmed and upper-cased before matching, so " play" and "Play"
					// both count as PLAY. Unknown text matches no case and is ignored.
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
					// Remote update and reboot run only when hasRoot is set. Otherwise the request
					// is only written to the trace log.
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
					// If something is already playing, it is stopped and given 3 seconds before
					// play restarts it. If the player is off, play starts at once.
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
					// Main is told through a delayed call, so its Stopped sub runs after this sub
					// yields rather than inside it.
					anywheresoftware.b4a.keywords.Common.CallSubDelayed(ba,parent._main.getObject(),"Stopped");
					if (true) break;
                case 45:
                    state = 46;
					// Whether playback was running is captured before stopping. After the reset
					// this value decides whether play is restarted.
					this._e = this.parent._state!=this.parent._state_off;
                case 46:
                    state = 49;
					if (this._e) { 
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
					// One empty list is written under all three keys, which clears the trace
					// buffer and both history lists in the store.
					this._list1 = new anywheresoftware.b4a.objects.collections.List();
					this._list1.Initialize();
					this.parent._settingsstore._putencrypted("TraceLogData",(Object)(this._list1.getObject()),this.parent._storetag);
					this.parent._settingsstore._putencrypted("HistoryList1",(Object)(this._list1.getObject()),this.parent._storetag);
					this.parent._settingsstore._putencrypted("HistoryList2",(Object)(this._list1.getObject()),this.parent._storetag);
					this.parent._resetdata();
					if (true) break;
                case 50:
                    state = 53;
					if (this._e) { 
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
					this._e = this.parent._state!=this.parent._state_off;
                case 56:
                    state = 59;
					if (this._e) { 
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
					// Suspends until clearCache raises "complete". Playback is resumed only after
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
					if (this._e) { 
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
					// Builds a report of CRLF-separated lines. It goes into the trace log, so it
					// reaches the server with the next trace upload.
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
					// Reached on every path after the request was sent, so the job is always
					// released once it exists.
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
					// The time comes from clientDateTime, not from the current clock. Every
					// "error" in the message is rewritten as "problem" in lower, capitalised and
					// upper case.
					parent._adsdownloadlist.Add("C "+anywheresoftware.b4a.keywords.Common.DateTime.Date(parent._clientdatetime)+" "+anywheresoftware.b4a.keywords.Common.DateTime.Time(parent._clientdatetime)+" - R-Box "+BA.NumberToString(parent._appversion)+" "+parent._osversion+" "+_subname+": "+_message.replace("error","problem").replace("Error","Problem").replace("ERROR","PROBLEM"));
                case 1:
                    state = 4;
					// One line is added per call, so removing the oldest line whenever the size
					// passes 1000 keeps the buffer at 1000 lines.
					if (parent._adsdownloadlist.getSize()>1000) { 
                        state = 3;
                    }
					if (true) break;
                case 3:
                    state = 4;
					parent._adsdownloadlist.RemoveAt((int) (0));
                case 4:
                    state = -1;
					// Sleep(0) returns to the caller first. The buffer is stored afterwards, so
					// callers never wait on the write.
					anywheresoftware.b4a.keywords.Common.Sleep(parent.getActivityBA(),this,0);
					this.state = 5;
					return;
                case 5:
                    state = -1;
					parent._settingsstore._putencrypted("TraceLogData",(Object)(parent._adsdownloadlist.getObject()),parent._storetag);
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
					// Nothing is uploaded while tracing is disabled. The lines stay in the buffer.
					if (parent._tracelogenabled == anywheresoftware.b4a.keywords.Common.False) { 
                        state = 3;
                    }
					if (true) break;
                case 3:
                    state = 4;
					if (true) return;
                case 4:
                    state = 7;
					// isNetworkOn serves as a busy flag. It is set before the upload and cleared
					// at the end, so a tick that comes during an upload returns here.
					if (parent._isnetworkon == anywheresoftware.b4a.keywords.Common.True) { 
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
					// Uploads start only once at least 10 lines are buffered.
					if (parent._adsdownloadlist.getSize()<10) { 
                        state = 12;
                    }
					if (true) break;
                case 12:
                    state = 13;
					if (true) return;
                case 13:
                    state = 14;
					parent._isnetworkon = anywheresoftware.b4a.keywords.Common.True;
					this._count = (int) (anywheresoftware.b4a.keywords.Common.Min(100,parent._adsdownloadlist.getSize()));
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
                    // The loop counts from 1, while list indexes start at 0.
                    this._text = this._text+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(13))+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(10))+BA.ObjectToString(parent._adsdownloadlist.Get(_i-1));
                case 29:
					state = 28;
					this._i += this.step17;
					if (true) break;
                case 17:
                    state = 18;
					this._text = this._text+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(13))+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(10))+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(13))+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(10));
					// "$" and "&" are removed so that "&" in a line cannot split the form-style
					// body into extra fields after traceData.
					this._text = this._text.replace("$","").replace("&","");
					this._text = "did="+parent._deviceid+"&traceData="+this._text;
					this._url = "https://"+parent._host+"/module/acmemusic/trace/log_data.cfm";
					// This log call appends a line after the text was built, so that line is only
					// sent with a later tick.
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
                    // New lines are appended at the end of the buffer, so removing the first
                    // _count entries drops only the lines that were just sent.
                    parent._adsdownloadlist.RemoveAt((int) (0));
                case 32:
					state = 31;
					this._i += this.step32;
					if (true) break;
                case 24:
                    state = 27;
					parent._settingsstore._putencrypted("TraceLogData",(Object)(parent._adsdownloadlist.getObject()),parent._storetag);
					if (true) break;
                case 26:
                    state = 27;
					// On failure the sent lines stay buffered for the next tick. This log call
					// adds one more line to the buffer.
					parent._tracelog(this._subname,"Tracelog: "+BA.NumberToString(this._j._response.getStatusCode())+" "+this._j._errormessage);
                case 27:
                    state = -1;
					this._j._release();
					// Cleared on every path after the request, success or failure, so the next
					// tick can upload again.
					parent._isnetworkon = anywheresoftware.b4a.keywords.Common.False;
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
}
