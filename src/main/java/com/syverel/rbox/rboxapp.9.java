package com.syverel.rbox;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;

public class rboxapp extends B4AClass.ImplB4AClass implements BA.SubDelegator {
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
                        parent._tracelog("GetNext", "Request data " + parent._playmodename(_mode));
                        // Playback is marked on before the request, so a stop during the wait
                        // turns it off and case 7 discards the response.
                        parent._playmode = _mode;
                        parent._state = parent._state_on;
                        if (true) break;

                    case 1:
                        state = 6;
                        // Missing credentials are checked before TTLParam, so if both are empty
                        // the settings screen is shown.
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
                        // No job exists yet, so returning here skips the release in state 57.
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
                        // 10 * 1000 = 10,000 ms, a 10-second request timeout.
                        _j._getrequest().setTimeout(10 * 1000);
                        // Taken just before waiting, so the connection time logged in state 58
                        // covers the whole request.
                        _j._starttime = DateTime.getNow();
                        // Resumes in state 58 once the job has finished
                        Common.WaitFor("jobdone", ba, this, _j);
                        this.state = 58;
                        return;
                    case 58:
                        this.state = 7;
                        _j = (com.syverel.rbox.httpjob) result[0];
                        _connectiontime = DateTime.getNow() - BA.ObjectToLongNumber(_j._starttime);
                        parent._tracelog(_subname, "Connection time: " + BA.NumberToString(_connectiontime));
                        if (true) break;

                    case 7:
                        state = 57;
                        // Checked before the status code so a canceled request is never processed,
                        // whatever the server answered.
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
                        parent._processingstreamingdata(_data);
                        if (true) break;

                    case 16:
                        state = 19;
                        parent._processingcachingdata(_data);
                        if (true) break;

                    case 18:
                        state = 19;
                        parent._statusmessage = "Invalid data";
                        // Chr(13) and Chr(10) form CRLF, so the raw response starts on its own
                        // line in the log.
                        parent._tracelog(_subname, "WARNING! " + parent._statusmessage + ": " + BA.ObjectToString(Common.Chr(13)) + BA.ObjectToString(Common.Chr(10)) + _data);
                        // Invalid data is retried after 10 seconds.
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
                        parent._stopplayback();
                        if (true) break;

                    case 26:
                        state = 31;
                        parent._stopplayback();
                        // 5 * 60 * 1000 = 300,000 ms, five minutes.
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
                        // Runs for every subcode branch, so the status text always reflects the
                        // server's response.
                        parent._statusmessage = parent._getresponsestatusdescription(_j);
                        parent._tracelog(_subname, "WARNING! " + BA.NumberToString(_j._response.getStatusCode()) + " (" + BA.NumberToString(_subcode) + ") " + parent._getresponsestatusdescription(_j));
                        if (true) break;

                    case 33:
                        state = 57;
                        parent._connected = false;
                        parent._stopplayback();
                        // Same five-minute retry as the 2000 to 2999 subcodes.
                        parent._schedulenextin((long) (5 * 60 * 1000));
                        parent._statusmessage = parent._getresponsestatusdescription(_j);
                        if (true) break;

                    case 35:
                        state = 57;
                        parent._connected = false;
                        parent._stopplayback();
                        parent._schedulenextin((long) (5 * 60 * 1000));
                        // milliseconds to whole days
                        parent._statusmessage = "Offline for more than " + BA.NumberToString((int) (parent._offlinetime / 8.64E07)) + " days";
                        parent._tracelog(_subname, "WARNING! " + parent._statusmessage);
                        if (true) break;

                    case 37:
                        // Server not reachable: fall back to the local schedule and cache
                        state = 38;
                        parent._connected = true;
                        if (true) break;

                    case 38:
                        state = 56;
                        // In cache mode the local schedule is used; otherwise any cached entries
                        // are cleared and nothing is played.
                        if (parent._cachemode) {
                            state = 40;
                        } else if (parent._cacheini._hasentries()) {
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
                        // Checked again after loading, since loadSchedule may leave it empty.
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
                        // Ads are loaded only when the cache is empty.
                        if (!parent._cacheini._hasentries()) {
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
                        // Without a schedule both lists are cleared, so no stale cache is kept
                        // without a schedule.
                        parent._scheduleini._clear();
                        parent._cacheini._clear();
                        if (true) break;

                    case 53:
                        state = 56;
                        if (true) break;

                    case 55:
                        state = 56;
                        parent._cacheini._clear();
                        if (true) break;

                    case 56:
                        state = 57;
                        // The 10-second retry and the message apply to every offline branch,
                        // including cache mode.
                        parent._schedulenextin((long) (10 * 1000));
                        parent._statusmessage = "The server is unavailable";
                        parent._tracelog(_subname, "WARNING! " + _j._errormessage);
                        if (true) break;

                    case 57:
                        state = -1;
                        // Every path that created a job reaches this state, so the job is released
                        // exactly once.
                        _j._release();
                        if (true) break;

                }
            }
        }
    }
}
