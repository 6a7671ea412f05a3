/*
 * Android service with no work of its own: its callbacks only log and raise service_create,
 * service_start and service_destroy, whose subs are empty. What matters is whether it runs, which
 * main controls from Playing and Stopped. The first create in a process builds processBA and runs
 * every module's process globals through main.initializeProcessGlobals. Later creates only
 * reattach the service object.
 */
package com.syverel.rbox;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

/**
 * Helper service: runs while the player is on (main starts it from Playing and stops it from
 * Stopped). The starter stops it when the task is removed while the player is off.
 */
public class helper extends  android.app.Service{
    /**
     * The live instance. onDestroy clears it only if no newer instance has replaced it.
     */
    static helper mostCurrent;
	public static BA processBA;
    public Common __c = null;
    public b4a.example.dateutils _dateutils = null;
    public com.syverel.rbox.main _main = null;
    public com.syverel.rbox.starter _starter = null;
    public com.syverel.rbox.options _options = null;
    public com.syverel.rbox.httputils2service _httputils2service = null;

public static Class<?> getObject() {
		return helper.class;
	}
	@Override
	public void onCreate() {
        super.onCreate();
        mostCurrent = this;
        // processBA outlives the service object, so a later create in the same process keeps the
        // loaded subs and does not run process globals again.
        if (processBA == null) {
		    processBA = new BA(this, null, null, "com.syverel.rbox", "com.syverel.rbox.helper");
            processBA.loadHtSubs(this.getClass());
            main.initializeProcessGlobals();
        }
        processBA.service = this;
        // Unpausing lets calls queued for this module run.
        processBA.setActivityPaused(false);
        BA.LogInfo("*** Service (helper) Create ***");
        processBA.raiseEvent(null, "service_create");
	}
    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        BA.LogInfo("** Service (helper) Start **");
        processBA.raiseEvent(null, "service_start");
        // Not sticky: the starter service brings the player (and this service) back.
        return android.app.Service.START_NOT_STICKY;
    }
	@Override
	public void onDestroy() {
        super.onDestroy();
        BA.LogInfo("** Service (helper) Destroy **");
        processBA.raiseEvent(null, "service_destroy");
        // processBA is kept for the next create; only the link to this instance is dropped.
        processBA.service = null;
        if (mostCurrent == this)
            mostCurrent = null;
	}
	@Override
	public android.os.IBinder onBind(android.content.Intent intent) {
		// Not bindable; it is only started and stopped.
		return null;
	}
public static String  _process_globals() throws Exception{
return "";
}
public static String  _service_create() throws Exception{
return "";
}
public static String  _service_start() throws Exception{
return "";
}
public static String  _service_destroy() throws Exception{
return "";
}
}
