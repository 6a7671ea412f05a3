/*
 * Holds one request's state from preparation to result and routes its completion back to the
 * caller. A job is initialized with a name and a target. Download, Head, PostString or PostBytes
 * then fills _req and submits the job. httputils2service assigns _taskid, stores the body in a
 * file named by it and calls Complete. GetString and GetInputStream read that file, so they only
 * make sense after JobDone, and Release deletes it.
 */
package com.syverel.rbox;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;

/**
 * One HTTP request and its result. Download/Head/PostString prepare the request and hand it to
 * httputils2service, which sends it after the current sub returns (so headers and the timeout set
 * through GetRequest after the call still apply). When it finishes, Success, ErrorMessage and
 * Response are set and JobDone(job) is raised on the target, with the job as sender, so
 * "Wait For (j) JobDone (j As HttpJob)" resumes.
 */
public class httpjob extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Shared by all httpjob instances; the first one loads it.
     */
    private static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    /**
     * Creates the BA on the first call only. class_globals then resets every field, so
     * initializing a job again clears its earlier request and result.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new BA(_ba, this, htSubs, "com.syverel.rbox.httpjob");
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            
        }
        if (BA.isShellModeRuntimeCheck(ba))
			this.getClass().getMethod("_class_globals", com.syverel.rbox.httpjob.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public String _jobname = "";
public boolean _success = false;
public String _errormessage = "";
public Object _target = null;
// Set by httputils2service when the request is sent; names the body file in its temp folder.
public int _taskid = 0;
/**
 * Filled by Download, Head or PostBytes and handed out by GetRequest and to the service when
 * sending.
 */
public anywheresoftware.b4h.okhttp.OkHttpClientWrapper.OkHttpRequest _req = null;
// Status -1 until a response arrives, and also when none arrived (connection error, timeout).
public anywheresoftware.b4h.okhttp.OkHttpClientWrapper.OkHttpResponse _response = null;
// The project's own fields: the track a download is for, the posted text, and the time the
// caller sent the request (DateTime.Now ticks).
public com.syverel.rbox.rboxapp._trackdata _track = null;
public Object _additionaldata = null;
public long _starttime = 0L;
public b4a.example.dateutils _dateutils = null;
public com.syverel.rbox.main _main = null;
public com.syverel.rbox.starter _starter = null;
public com.syverel.rbox.options _options = null;
public com.syverel.rbox.helper _helper = null;
public com.syverel.rbox.httputils2service _httputils2service = null;
public String  _class_globals() throws Exception{
_jobname = "";
_success = false;
_errormessage = "";
// A plain Object is neither a class instance nor a Class, so until Initialize sets a target,
// Complete falls back to the job's own BA.
_target = new Object();
_taskid = 0;
_req = new anywheresoftware.b4h.okhttp.OkHttpClientWrapper.OkHttpRequest();
_response = new anywheresoftware.b4h.okhttp.OkHttpClientWrapper.OkHttpResponse();
_track = new com.syverel.rbox.rboxapp._trackdata();
_additionaldata = new Object();
_starttime = 0L;
return "";
}
/**
 * Name is the job's name and TargetModule the module or class instance that gets JobDone.
 */
public String  _initialize(anywheresoftware.b4a.BA _ba,String _name,Object _targetmodule) throws Exception{
innerInitialize(_ba);
_jobname = _name;
// Stored as given; Complete decides by its runtime type whether it is a class instance or a module
// Class.
_target = _targetmodule;
return "";
}
/** Sends a GET request to Link. */
public String  _download(String _link) throws Exception{
_req.InitializeGet(_link);
com.syverel.rbox.httputils2service._submitjob(this);
return "";
}
/** Sends a HEAD request to Link: status and headers only, the body is empty. */
public String  _head(String _link) throws Exception{
_req.InitializeHead(_link);
com.syverel.rbox.httputils2service._submitjob(this);
return "";
}
/** Sends a POST request to Link with Text (UTF-8) as a form-style body. */
public String  _poststring(String _link,String _text) throws Exception{
// The text becomes UTF-8 bytes and goes through PostBytes, so it also gets the form content type.
_postbytes(_link,_text.getBytes("UTF8"));
return "";
}
/** Sends a POST request to Link with Data as the body. */
public String  _postbytes(String _link,byte[] _data) throws Exception{
_req.InitializePost2(_link,_data);
// Every PostBytes body is labelled as form data, whatever its bytes are.
_req.SetContentType("application/x-www-form-urlencoded");
com.syverel.rbox.httputils2service._submitjob(this);
return "";
}
/** The request, to set headers or the timeout after Download/Head/PostString and before it is sent. */
public anywheresoftware.b4h.okhttp.OkHttpClientWrapper.OkHttpRequest  _getrequest() throws Exception{
return _req;
}
/** The response body as UTF-8 text. */
public String  _getstring() throws Exception{
return _getstring2("UTF8");
}
/**
 * Reads the whole body file into memory and closes the stream even when reading fails. It then
 * decodes the bytes with the given Java charset name, such as "UTF8".
 */
public String  _getstring2(String _encoding) throws Exception{
anywheresoftware.b4a.objects.streams.File.InputStreamWrapper _in = null;
byte[] _b = null;
_in = _getinputstream();
try { 
_b = anywheresoftware.b4a.keywords.Common.Bit.InputStreamToBytes(_in.getObject());
 } finally {
_in.getObject().close();
 };
return new String(_b,_encoding);
}
/** A stream that reads the response body from the job's file. */
public anywheresoftware.b4a.objects.streams.File.InputStreamWrapper  _getinputstream() throws Exception{
// The file name is the task id as text, so task 7 reads <tempfolder>/7. Before sending, _taskid is
// 0, and no file "0" is ever written, so opening fails.
return anywheresoftware.b4a.keywords.Common.File.OpenInput(com.syverel.rbox.httputils2service._tempfolder,BA.NumberToString(_taskid));
}
/** Deletes the file that holds the response body. */
public String  _release() throws Exception{
// Ids start at 1, so 0 means the job was never sent and there is no file to delete.
if (_taskid>0) { 
anywheresoftware.b4a.keywords.Common.File.Delete(com.syverel.rbox.httputils2service._tempfolder,BA.NumberToString(_taskid));
 };
return "";
}
/**
 * Called by httputils2service (on the main looper) once Success, ErrorMessage and Response are set:
 * raises JobDone(job) on the target with the job as sender.
 */
public String  _complete(int _id) throws Exception{
BA _targetba = null;
// Set from the id the service completed, which is the value it assigned when sending.
_taskid = _id;
if (_target instanceof B4AClass) { 
// A class instance gets the event on the BA its getActivityBA returns.
_targetba = ((B4AClass) _target).getActivityBA();
 }else if(_target instanceof Class) { 
// a module: its static processBA
try { 
// Reads the public static processBA field by reflection. A module not yet created has null there,
// which also falls through to the job's own BA below.
_targetba = (BA) ((Class<?>) _target).getField("processBA").get(null);
 } 
       catch (Exception e) {
			ba.setLastException(e);
_targetba = null;
 };
 };
// With no target BA the job's own BA raises it: a Wait For on this job still resumes.
if (_targetba == null) { 
_targetba = ba;};
// The job is both sender and argument, so the event reaches a JobDone sub on the target as well as
// a Wait For keyed on this job.
_targetba.raiseEvent(this,"jobdone",this);
return "";
}
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
// No sub is dispatched through here, and every name reports not found.
return BA.SubDelegator.SubNotFound;
}
}
