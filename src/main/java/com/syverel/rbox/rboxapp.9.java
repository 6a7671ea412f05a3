package com.syverel.rbox;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;

public class rboxapp extends B4AClass.ImplB4AClass implements BA.SubDelegator {

    public Common __c = null;
    public int _state_off = 0;
    public int _state_on = 0;
    public String host = "";
    public String token = "";
    public String statusMessage = "";
    public String deviceId = "";
    public String appName = "";
    public double appVersion = 0;
    public int state = 0;
    public boolean cacheMode = false;
    public int playMode = 0;
    public inidata scheduleIni = null;
    public inidata cacheIni = null;
    public String ttlParam = "";
    public String osVersion = "";
    public boolean connected = false;
    public long lastSuccessTime = 0L;

    public main mainModule = null;

    /**
     * Resumable state machine behind GetNext: each case sets the next state before acting, so a
     * break continues there and state -1 ends the sub.
     */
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

        /**
         * Called again by the framework after WaitFor, with result[0] holding the finished job.
         */
        @Override
        public void resume(BA ba, Object[] result) throws Exception {

            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        state = 1;
                        _subname = "GetNext";
                        parent.traceLog("GetNext", "Request data " + parent.playModeName(_mode));
                        // Playback is marked on before the request, so a stop during the wait
                        // turns it off and case 7 discards the response.
                        parent.playMode = _mode;
                        parent.state = parent._state_on;
                        if (true) break;

                    case 1:
                        state = 6;
                        // Missing credentials are checked before TTLParam, so if both are empty
                        // the settings screen is shown.
                        if (parent.deviceId.trim().equals("") || parent.token.trim().equals("")) {
                            state = 3;
                        } else if (parent.ttlParam.trim().equals("")) {
                            state = 5;
                        }
                        if (true) break;

                    case 3:
                        state = 6;
                        parent.traceLog(_subname, "STOP: DeviceId or Token is empty");
                        parent.stopPlayback();
                        Common.CallSubDelayed(ba, main.getObject(), "ShowSettings");
                        // No job exists yet, so returning here skips the release in state 57.
                        if (true) return;

                    case 5:
                        state = 6;
                        parent.traceLog(_subname, "STOP: TTLParam is empty (no ANDROID_ID?)");
                        parent.stopPlayback();
                        parent.statusMessage = "Network device not found";
                        if (true) return;

                    case 6:
                        state = 7;
                        parent.statusMessage = "Getting data...";
                        _url = "https://" + parent.host + "/str/play.cfm/plver." + BA.NumberToString(parent.appVersion) + "/did." + parent.deviceId + "/tok." + parent.token;
                        parent.traceLog(_subname, "URL " + _url);
                        parent.prepareAdsRequest();
                        _j = new com.syverel.rbox.httpjob();
                        _j._initialize(ba, "", parent);
                        _j.setUrl(_url);
                        _j.getRequest().SetHeader("User-Agent", parent.appName + " PEARL (OS: " + parent.osVersion + ")");
                        _j.getRequest().SetHeader("TTLParam", parent.ttlParam);
                        // 10 * 1000 = 10,000 ms, a 10-second request timeout.
                        _j.getRequest().setTimeout(10 * 1000);
                        // Taken just before waiting, so the connection time logged in state 58
                        // covers the whole request.
                        _j.startTime = DateTime.getNow();
                        // Resumes in state 58 once the job has finished
                        Common.WaitFor("jobdone", ba, this, _j);
                        this.state = 58;
                        return;
                    case 58:
                        this.state = 7;
                        _j = (com.syverel.rbox.httpjob) result[0];
                        _connectiontime = DateTime.getNow() - BA.ObjectToLongNumber(_j.startTime);
                        parent.traceLog(_subname, "Connection time: " + BA.NumberToString(_connectiontime));
                        if (true) break;

                    case 7:
                        state = 57;
                        // Checked before the status code so a canceled request is never processed,
                        // whatever the server answered.
                        if (parent.state == parent._state_off) {
                            state = 9;
                        } else if (_j.response.getStatusCode() == 200) {
                            state = 11;
                        } else if (_j.response.getStatusCode() == 427) {
                            state = 21;
                        } else if (_j.response.getStatusCode() == 512) {
                            state = 33;
                        } else if (parent.lastSuccessTime > 604800000L) {
                            // more than one week in milliseconds
                            state = 35;
                        } else {
                            state = 37;
                        }
                        if (true) break;

                    case 9:
                        state = 57;
                        parent.statusMessage = "Request canceled";
                        parent.traceLog(_subname, parent.statusMessage);
                        if (true) break;

                    case 11:
                        state = 12;
                        parent.connected = false;
                        _data = _j.getResponseString();
                        if (true) break;

                    case 12:
                        state = 19;
                        // A response with both markers is handled as streaming data because
                        // PLAYLIST is tested first.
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
                        parent.processStreamingData(_data);
                        if (true) break;

                    case 16:
                        state = 19;
                        parent.processCachingData(_data);
                        if (true) break;

                    case 18:
                        state = 19;
                        parent.statusMessage = "Invalid data";
                        // Chr(13) and Chr(10) form CRLF, so the raw response starts on its own
                        // line in the log.
                        parent.traceLog(_subname, "WARNING! " + parent.statusMessage + ": " + BA.ObjectToString(Common.Chr(13)) + BA.ObjectToString(Common.Chr(10)) + _data);
                        // Invalid data is retried after 10 seconds.
                        parent.scheduleNextIn((long) (10 * 1000));
                        if (true) break;

                    case 19:
                        state = 57;
                        if (true) break;

                    case 21:
                        state = 22;
                        parent.connected = false;
                        _subcode = parent.getResponseSubcode(_j);
                        if (true) break;

                    case 22:
                        // The subcode sent by the server selects the reaction
                        state = 31;
                        // 5019, 5056 and 3000 stop without scheduling a retry; 2000 to 2999 retry
                        // after 5 minutes; any other subcode retries after 10 seconds.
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
                        parent.stopPlayback();
                        if (true) break;

                    case 26:
                        state = 31;
                        parent.stopPlayback();
                        // 5 * 60 * 1000 = 300,000 ms, five minutes.
                        parent.scheduleNextIn((long) (5 * 60 * 1000));
                        if (true) break;

                    case 28:
                        state = 31;
                        parent.stopPlayback();
                        if (true) break;

                    case 30:
                        state = 31;
                        parent.stopPlayback();
                        parent.scheduleNextIn((long) (10 * 1000));
                        if (true) break;

                    case 31:
                        state = 57;
                        // Runs for every subcode branch, so the status text always reflects the
                        // server's response.
                        parent.statusMessage = parent.getResponseStatusDescription(_j);
                        parent.traceLog(_subname, "WARNING! " + BA.NumberToString(_j.response.getStatusCode()) + " (" + BA.NumberToString(_subcode) + ") " + parent.getResponseStatusDescription(_j));
                        if (true) break;

                    case 33:
                        state = 57;
                        parent.connected = false;
                        parent.stopPlayback();
                        // Same five-minute retry as the 2000 to 2999 subcodes.
                        parent.scheduleNextIn((long) (5 * 60 * 1000));
                        parent.statusMessage = parent.getResponseStatusDescription(_j);
                        if (true) break;

                    case 35:
                        state = 57;
                        parent.connected = false;
                        parent.stopPlayback();
                        parent.scheduleNextIn((long) (5 * 60 * 1000));
                        // milliseconds to whole days
                        parent.statusMessage = "Offline for more than " + BA.NumberToString((int) (parent.lastSuccessTime / 8.64E07)) + " days";
                        parent.traceLog(_subname, "WARNING! " + parent.statusMessage);
                        if (true) break;

                    case 37:
                        // Server not reachable: fall back to the local schedule and cache
                        state = 38;
                        parent.connected = true;
                        if (true) break;

                    case 38:
                        state = 56;
                        // In cache mode the local schedule is used; otherwise any cached entries
                        // are cleared and nothing is played.
                        if (parent.cacheMode) {
                            state = 40;
                        } else if (parent.cacheIni.hasEntries()) {
                            state = 55;
                        }
                        if (true) break;

                    case 40:
                        state = 41;
                        if (true) break;

                    case 41:
                        state = 44;
                        // The schedule is loaded only when it has no entries, so an existing one
                        // is kept.
                        if (!parent.scheduleIni.hasEntries()) {
                            state = 43;
                        }
                        if (true) break;

                    case 43:
                        state = 44;
                        parent.loadSchedule();
                        if (true) break;

                    case 44:
                        state = 53;
                        // Checked again after loading, since loadSchedule may leave it empty.
                        if (parent.scheduleIni.hasEntries()) {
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
                        // Ads are loaded only when the cache is empty.
                        if (!parent.cacheIni.hasEntries()) {
                            state = 49;
                        }
                        if (true) break;

                    case 49:
                        state = 50;
                        parent.loadAds();
                        if (true) break;

                    case 50:
                        state = 53;
                        if (true) break;

                    case 52:
                        state = 53;
                        // Without a schedule both lists are cleared, so no stale cache is kept
                        // without a schedule.
                        parent.scheduleIni.Clear();
                        parent.cacheIni.Clear();
                        if (true) break;

                    case 53:
                        state = 56;
                        if (true) break;

                    case 55:
                        state = 56;
                        parent.cacheIni.Clear();
                        if (true) break;

                    case 56:
                        state = 57;
                        // The 10-second retry and the message apply to every offline branch,
                        // including cache mode.
                        parent.scheduleNextIn((long) (10 * 1000));
                        parent.statusMessage = "The server is unavailable";
                        parent.traceLog(_subname, "WARNING! " + _j.errorMessage);
                        if (true) break;

                    case 57:
                        state = -1;
                        // Every path that created a job reaches this state, so the job is released
                        // exactly once.
                        _j.release();
                        if (true) break;

                }
            }
        }
    }
}
