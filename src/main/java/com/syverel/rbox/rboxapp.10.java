package com.syverel.rbox;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.streams.File;

public class rboxapp extends B4AClass.ImplB4AClass implements BA.SubDelegator {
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

    // Number of body bytes the job actually received (0 for a failed job), to compare with the
    // Content-Length the server declared.
    public long _getdownloadedlength(httpjob _j) throws Exception {
        if (!_j._success) {
            return 0L;
        }
        java.io.InputStream _in = _j._getinputstream().getObject();
        long _length = 0L;
        try {
            byte[] _buffer = new byte[8192];
            int _count = _in.read(_buffer);
            while (_count >= 0) {
                _length = _length + _count;
                _count = _in.read(_buffer);
            }
        } finally {
            _in.close();
        }
        return _length;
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
                                    _date = (_date = BA.ObjectToString(_j._response.GetHeaders()
                                            .Get("date"))).replace("[", "").replace("]", "");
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
                            boolean exists = this.parent._settingsstore._containskey("Schedule");
                            if (!exists) {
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
                            boolean ready = _ini._hasentries();
                            if (!ready) {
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
                            boolean ready = this.parent._scheduleini._hasentries();
                            if (!ready) {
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
}
