package com.syverel.rbox;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;

public class rboxapp extends B4AClass.ImplB4AClass implements BA.SubDelegator {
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
                        // A call made while an earlier send is still awaiting its HTTP reply ends
                        // here, so only one block is ever in flight. These early exits come before
                        // the flag is set, so they leave it unchanged.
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
                        // Nothing is batched or sent while _connected is true.
                        if (parent._connected) {
                            this.state = 12;
                        }
                        continue;
                    case 12:
                        this.state = 13;
                        return;
                    case 13:
                        this.state = 26;
                        // Queued events are batched only after the guards above pass, so they stay
                        // in _historylist1 until then.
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
                        // Events leave the front of _historylist1 and are numbered downward. With
                        // 3 queued, the block holds EVENT_3, EVENT_2 and EVENT_1 in that order,
                        // and EVENT_3 is the entry that was at index 0.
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
                        // The new block goes to index 0, which is the slot sent below. A freshly
                        // built block is therefore sent ahead of blocks left over from failed
                        // sends.
                        parent._historylist2.InsertAt(0, _text);
                        // Both lists are written back together right after the move, so the stored
                        // copies never hold the same events twice.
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
                            // The flag is set before the await and cleared only in state 53. Every
                            // path that gets this far ends there.
                            parent._isprocessing = true;
                            _text = BA.ObjectToString(parent._historylist2.Get(0));
                            _ini = new inidata();
                            _ini._initialize(ba, _text);
                            // A block without a DateTime under EVENT_0 falls back to
                            // _clientdatetime, so _diff is 0 and the block is sent.
                            _historydatetime = (long) Double.parseDouble(_ini._getvalue("EVENT_0", "DateTime",
                                    BA.NumberToString(parent._clientdatetime)));
                            double d = parent._clientdatetime - _historydatetime;
                            // Age of the block in days (86,400,000 ms per day)
                            _diff = (long) (d / 8.64E07);
                            continue;
                        }
                    case 29:
                        this.state = 52;
                        // Abs catches blocks dated too far in the future as well as in the past.
                        // 31 days and 23 hours still truncates to 31 and passes.
                        if (Common.Abs(_diff) > 31.0) {
                            this.state = 31;
                            continue;
                        }
                        this.state = 33;
                        continue;
                    case 31:
                        this.state = 52;
                        // This empties every pending block, not only the one checked, and sends
                        // nothing on this call.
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
                        // The guard at state 7 already returned on a blank token, so the segment
                        // is always appended here.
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
                        // The token is masked before logging so the trace never carries it.
                        parent._tracelog(_subname, "URL " + _url.replace("/tok." + parent._token, "/tok.***"));
                        parent._prepareadsrequest();
                        _j = new httpjob();
                        _j._initialize(ba, "", parent);
                        _j._poststring(_url, _text);
                        // The posted body is also kept on the job as _additionaldata.
                        _j._additionaldata = _text;
                        _j._getrequest().SetHeader("User-Agent",
                                parent._appname + " PEARL (OS: " + parent._osversion + ")");
                        _j._getrequest().SetHeader("TTLParam", parent._ttlparam);
                        // Execution resumes at state 56 when the jobdone event for _j fires.
                        Common.WaitFor("jobdone", ba, this, _j);
                        this.state = 56;
                        return;
                    case 46:
                        this.state = 51;
                        // Only status 200 drops the block. Any other status leaves it at index 0
                        // of the stored list for a later call.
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
                        // The job is released after both success and failure. Outdated blocks
                        // never create one.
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
                        // This is the generic For test. With step -1 and limit 1 it runs while _i
                        // >= 1, so _count 0 would skip the body. State 15 is reached only when the
                        // list is non-empty, so that case does not arise.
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
                        // result[0] is the finished job passed with jobdone and replaces the
                        // reference held before the wait.
                        _j = (httpjob) result[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }
}
