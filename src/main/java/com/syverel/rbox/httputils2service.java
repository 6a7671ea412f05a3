/*
 * Sends jobs and routes the HTTP client's callbacks back to them. SubmitJob posts ExecuteJob to
 * the main handler. ExecuteJob makes sure the module exists, gives the job the next task id,
 * records it in _taskidtojob and passes the request to _hc with the temp folder and the id as file
 * name. The client's ResponseSuccess or ResponseError event comes back with the same id and leads
 * to CompleteJob. CompleteJob removes the job from the map before filling in its result, so each
 * job completes once.
 */
package com.syverel.rbox;

import anywheresoftware.b4a.BA;

/**
 * Service module behind httpjob: sends each job's request on the HTTP client's background threads,
 * keeps the response body in a file named by the job's task id under the cache folder, and
 * completes the job on the main looper. It works from the first submitted job on: if Android has
 * not created the service yet, the module's process state is built on first use.
 */
public class httputils2service extends  android.app.Service{
    static httputils2service mostCurrent;
	public static BA processBA;
    /**
     * Initialized with the prefix "hc", so its events arrive as hc_responsesuccess and
     * hc_responseerror.
     */
    public static anywheresoftware.b4h.okhttp.OkHttpClientWrapper _hc = null;
    /**
     * Jobs in flight by task id; an entry lives from ExecuteJob until CompleteJob removes it.
     */
    public static java.util.HashMap<Integer, com.syverel.rbox.httpjob> _taskidtojob = null;
    public static String _tempfolder = "";
    /**
     * Last id handed out; the first job gets 1.
     */
    public static int _taskcounter = 0;
    public anywheresoftware.b4a.keywords.Common __c = null;
    public b4a.example.dateutils _dateutils = null;
    public com.syverel.rbox.main _main = null;
    public com.syverel.rbox.starter _starter = null;
    public com.syverel.rbox.options _options = null;
    public com.syverel.rbox.helper _helper = null;

public static Class<?> getObject() {
		return httputils2service.class;
	}
	/** Builds the module's BA and runs Service_Create once per process. */
	private static void createModule(android.content.Context context) throws Exception {
        // Whichever comes first, Android's onCreate or the first ExecuteJob, builds the module;
        // the other returns here.
        if (processBA != null)
            return;
        processBA = new BA(context, null, null, "com.syverel.rbox", "com.syverel.rbox.httputils2service");
        processBA.loadHtSubs(httputils2service.class);
        // main's initializeProcessGlobals may already have run _process_globals.
        if (_hc == null)
            _process_globals();
        processBA.setActivityPaused(false);
        BA.LogInfo("*** Service (httputils2service) Create ***");
        // service_create runs here even when Android never created the service, so _tempfolder and
        // the client are ready for ExecuteJob.
        processBA.raiseEvent(null, "service_create");
	}
	@Override
	public void onCreate() {
        super.onCreate();
        mostCurrent = this;
        try {
            createModule(this);
        } catch (Exception e) {
            // Wrapped because onCreate cannot throw checked exceptions; a failure ends service
            // creation.
            throw new RuntimeException(e);
        }
        processBA.service = this;
	}
    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        processBA.raiseEvent(null, "service_start");
        return android.app.Service.START_NOT_STICKY;
    }
	@Override
	public void onDestroy() {
        super.onDestroy();
        BA.LogInfo("** Service (httputils2service) Destroy **");
        processBA.raiseEvent(null, "service_destroy");
        processBA.service = null;
	}
	@Override
	public android.os.IBinder onBind(android.content.Intent intent) {
		return null;
	}
public static String  _process_globals() throws Exception{
_hc = new anywheresoftware.b4h.okhttp.OkHttpClientWrapper();
_taskidtojob = new java.util.HashMap<Integer, com.syverel.rbox.httpjob>();
_tempfolder = "";
_taskcounter = 0;
return "";
}
public static String  _service_create() throws Exception{
java.io.File[] _old = null;
// Bodies are kept in their own folder under the cache folder. Files left by an earlier process
// belong to jobs that no longer exist, so they are removed.
_tempfolder = anywheresoftware.b4a.keywords.Common.File.Combine(anywheresoftware.b4a.keywords.Common.File.getDirInternalCache(),"httpjobs");
new java.io.File(_tempfolder).mkdirs();
_old = new java.io.File(_tempfolder).listFiles();
// listFiles returns null when the folder cannot be listed, so cleanup is skipped then.
if (_old!= null) { 
for (java.io.File _f : _old) {
_f.delete();
}
};
// Initialized only once; a client that ExecuteJob already set up is kept.
if (_hc.IsInitialized()==false) { 
_hc.Initialize("hc");};
return "";
}
public static String  _service_start() throws Exception{
return "";
}
public static String  _service_destroy() throws Exception{
return "";
}
/**
 * Queues the job's request: it is sent after the current sub returns, so that headers and the
 * timeout set on the job's request after Download/Head/PostString are part of it.
 */
public static String  _submitjob(final com.syverel.rbox.httpjob _job) throws Exception{
// Any exception that ExecuteJob lets through is rethrown as a RuntimeException on the main looper.
BA.ensureHandler().post(new Runnable() {
    public void run() {
        try {
            _executejob(_job);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
});
return "";
}
public static String  _executejob(com.syverel.rbox.httpjob _job) throws Exception{
int _taskid = 0;
try { 
// Builds the module from the application context if Android has not created the service.
createModule(BA.applicationContext);
 } 
       catch (Exception e) {
// the client is checked again below, so the job fails instead of the looper
BA.LogError("HttpUtils2Service: service create failed: " + e);
 };
// Runs the process globals when the map was never created, so the put below has a map.
if (_taskidtojob== null) { 
_process_globals();};
// Ids count up from 1 in each process (first job 1, next 2), so no job uses 0.
_taskcounter = (int) (_taskcounter+1);
_taskid = _taskcounter;
_job._taskid = _taskid;
_taskidtojob.put(_taskid,_job);
try { 
if (_hc.IsInitialized()==false) { 
_hc.Initialize("hc");};
// The body goes to <_tempfolder>/<id>, and the same id comes back in the response event that ends
// the job.
_hc.Execute(processBA,_job._getrequest(),_taskid,_tempfolder,BA.NumberToString(_taskid));
 } 
       catch (Exception e) {
// e.g. a request that was never initialized, or no TLS context: the job fails at once
_completejob(_taskid,false,e.toString(),new anywheresoftware.b4h.okhttp.OkHttpClientWrapper.OkHttpResponse());
 };
return "";
}
public static String  _hc_responsesuccess(anywheresoftware.b4h.okhttp.OkHttpClientWrapper.OkHttpResponse _response,int _taskid) throws Exception{
_completejob(_taskid,true,"",_response);
return "";
}
public static String  _hc_responseerror(anywheresoftware.b4h.okhttp.OkHttpClientWrapper.OkHttpResponse _response,String _reason,int _statuscode,int _taskid) throws Exception{
// The status code is only logged here; the job gets the reason as ErrorMessage and carries the
// response itself.
BA.LogInfo("httpjob " + BA.NumberToString(_taskid) + ": " + BA.NumberToString(_statuscode) + " " + _reason);
_completejob(_taskid,false,_reason,_response);
return "";
}
public static String  _completejob(int _taskid,boolean _success,String _errormessage,anywheresoftware.b4h.okhttp.OkHttpClientWrapper.OkHttpResponse _response) throws Exception{
com.syverel.rbox.httpjob _job = null;
// Removing before completing means a second callback for the same id finds null and is only
// logged, so JobDone is raised once per job.
_job = _taskidtojob.remove(_taskid);
if (_job== null) { 
BA.LogInfo("HttpUtils2Service: job completed multiple times - " + BA.NumberToString(_taskid));
return "";
 };
_job._success = _success;
_job._errormessage = _errormessage;
_job._response = _response;
_job._complete(_taskid);
return "";
}
}
