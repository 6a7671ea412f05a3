/*
 * Android service that starts the app process and relays its lifecycle to the handler methods at
 * the bottom as named events. The first onCreate in a process builds the shared processBA, runs
 * main's process-global setup and registers the handlers, while later creations reuse it. Start
 * commands reach service_start, which sets up the shared rboxapp once, plays in automatic mode
 * when it is off and brings main forward if paused. The nested receiver turns broadcasts into
 * starts of this service.
 */
package com.syverel.rbox;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.ServiceHelper;

public class starter extends  android.app.Service{
	/**
	 * The incoming broadcast travels to the service as an extra under b4a_internal_intent, and
	 * only when it is not null.
	 */
	public static class starter_BR extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			BA.LogInfo("** Receiver (starter) OnReceive **");
			android.content.Intent in = new android.content.Intent(context, starter.class);
			if (intent != null)
				in.putExtra("b4a_internal_intent", intent);
			anywheresoftware.b4a.objects.ServiceHelper.StarterHelper.startServiceFromReceiver
					(context, in, true, BA.class);
		}

	}
    /**
     * Process-wide objects created by _process_globals and shared by all handlers below.
     */
    public static com.syverel.rbox.fileprovider _fileprovider = null;
    public static com.syverel.rbox.rboxapp _rboxapp = null;
    /**
     * Set on every onCreate, and the handlers use it to reach the main and helper module
     * references.
     */
    static starter mostCurrent;
	public static BA processBA;
    private ServiceHelper _service;
    public Common __c = null;
    public b4a.example.dateutils _dateutils = null;
    public com.syverel.rbox.main _main = null;
    public com.syverel.rbox.options _options = null;
    public com.syverel.rbox.helper _helper = null;
    public com.syverel.rbox.httputils2service _httputils2service = null;

public static Class<?> getObject() {
		return starter.class;
	}
	@Override
	public void onCreate() {
        super.onCreate();
        mostCurrent = this;
        // Only the first creation in a process builds processBA and runs global setup, so a
        // recreated service keeps the existing state.
        if (processBA == null) {
		    processBA = new BA(this, null, null, "com.syverel.rbox", "com.syverel.rbox.starter");
            if (BA.isShellModeRuntimeCheck(processBA)) {
			    processBA.raiseEvent2(null, true, "SHELL", false);
            }
            try {
                // Main's initializeProcessGlobals is called by reflection, and any failure is
                // rethrown unchecked, which aborts creation.
                Class.forName(BA.applicationContext.getPackageName() + ".main").getMethod("initializeProcessGlobals", (Class<?>[]) null).invoke(null, (Object[]) null);
            } catch (Exception e) {
		        throw new RuntimeException(e);
            }
            // Registers this class's handler methods so raiseEvent and the htSubs lookup in
            // handleStart can find them by name.
            processBA.loadHtSubs(this.getClass());
            ServiceHelper.init();
        }
        // A new helper is built for each instance, and processBA is pointed at the current one.
        _service = new ServiceHelper(this);
        processBA.service = this;
        if (BA.isShellModeRuntimeCheck(processBA)) {
			processBA.raiseEvent2(null, true, "CREATE", true, "com.syverel.rbox.starter", processBA, _service, anywheresoftware.b4a.keywords.Common.Density);
		}
        processBA.setActivityPaused(false);
        BA.LogInfo("*** Service (starter) Create ***");
        processBA.raiseEvent(null, "service_create");
        processBA.runHook("oncreate", this, null);
        // When the helper reports false the service stops itself instead of waiting for a start.
        if (!ServiceHelper.StarterHelper.runWaitForLayouts()) {
            BA.LogInfo("stopping spontaneous created service");
            stopSelf();
        }
		
	}
		@Override
	public void onStart(android.content.Intent intent, int startId) {
		onStartCommand(intent, 0, 0);
    }
    @Override
    public int onStartCommand(final android.content.Intent intent, int flags, int startId) {
    	// When the helper returns false, a queued runnable instead raises service_create, runs
    	// handleStart and then clears its wait entry.
    	if (!ServiceHelper.StarterHelper.onStartCommand(processBA, new Runnable() {
            public void run() {
                handleStart(intent);
            }}))
	        ServiceHelper.StarterHelper.addWaitForLayout (new Runnable() {
                public void run() {
                    processBA.setActivityPaused(false);
                    BA.LogInfo("** Service (starter) Create **");
                    processBA.raiseEvent(null, "service_create");
                    handleStart(intent);
                    ServiceHelper.StarterHelper.removeWaitForLayout();
                }
            });
        processBA.runHook("onstartcommand", this, new Object[] {intent, flags, startId});
		// Not sticky, so Android does not recreate the service after killing it unless starts are
		// pending.
		return android.app.Service.START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(android.content.Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        processBA.raiseEvent(null, "service_taskremoved");
        
    }
    private void handleStart(android.content.Intent intent) {
    	BA.LogInfo("** Service (starter) Start **");
    	// Without a registered service_start nothing runs, and with one the intent is wrapped only
    	// if the handler takes a parameter.
    	java.lang.reflect.Method startEvent = processBA.htSubs.get("service_start");
    	if (startEvent != null) {
    		if (startEvent.getParameterTypes().length > 0) {
    			anywheresoftware.b4a.objects.IntentWrapper iw = ServiceHelper.StarterHelper.handleStartIntent(intent, _service, processBA);
    			processBA.raiseEvent(null, "service_start", iw);
    		}
    		else {
    			processBA.raiseEvent(null, "service_start");
    		}
    	}
    }
	
	@Override
	public void onTimeout(int startId) {
        BA.LogInfo("** Service (starter) Timeout **");
        // The start id is passed to the timeout handler in a map under the key StartId.
        anywheresoftware.b4a.objects.collections.Map map = new anywheresoftware.b4a.objects.collections.Map();
        map.Initialize();
        map.Put("StartId", startId);
        processBA.raiseEvent(null, "service_timeout", map);
    }
	@Override
	public void onDestroy() {
        // Only logs and never raises service_destroy.
        super.onDestroy();
        BA.LogInfo("** Service (starter) Destroy (ignored)**");
	}

@Override
	public android.os.IBinder onBind(android.content.Intent intent) {
		// Returning null refuses binding, so clients can only start the service.
		return null;
	}public static String  _process_globals() throws Exception{
_fileprovider = new com.syverel.rbox.fileprovider();
_rboxapp = new com.syverel.rbox.rboxapp();
return "";
}
public static String  _service_create() throws Exception{
// The provider is initialized first because its shared directory is read in the next step.
_fileprovider._initialize(processBA);
// a leftover update package from an earlier install is removed
if (anywheresoftware.b4a.keywords.Common.File.Exists(_fileprovider._shareddir,"update.apk")) { 
anywheresoftware.b4a.keywords.Common.File.Delete(_fileprovider._shareddir,"update.apk");
 };
return "";
}
public static String  _service_destroy() throws Exception{
return "";
}
public static String  _service_start(anywheresoftware.b4a.objects.IntentWrapper _startingintent) throws Exception{
// Initialized only on the first start, recording the label name and version code; later starts
// reuse it.
if (anywheresoftware.b4a.keywords.Common.Not(_rboxapp.IsInitialized())) { 
_rboxapp._initialize(processBA);
_rboxapp._appname = anywheresoftware.b4a.keywords.Common.Application.getLabelName();
_rboxapp._appversion = anywheresoftware.b4a.keywords.Common.Application.getVersionCode();
if (_rboxapp.IsInitialized()) { 
_rboxapp._tracelog("Service_Start","First start: RBox.Initialize() done (auto-play inside)");
 };
 }else 
if (_rboxapp.IsInitialized()) { 
_rboxapp._tracelog("Service_Start","Reuse existing RBox (already initialized)");
 };
// This check runs after either branch, so a player still off, whether new or reused, is played in
// automatic mode.
if (_rboxapp.IsInitialized()) { 
if (_rboxapp._state==_rboxapp._state_off) { 
_rboxapp._tracelog("Service_Start","Fallback autostart → Play(AUTO)");
_rboxapp._play(_rboxapp._play_mode_automatically);
 };
 };
// The main activity is started only when it is paused.
if (anywheresoftware.b4a.keywords.Common.IsPaused(processBA,mostCurrent._main.getObject())) { 
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,(Object)(mostCurrent._main.getObject()));
 };
return "";
}
public static String  _service_taskremoved() throws Exception{
// The helper service is stopped only when the player is off, but main is always asked to finish.
if (_rboxapp.IsInitialized()) { 
if (_rboxapp._state==_rboxapp._state_off) { 
anywheresoftware.b4a.keywords.Common.StopService(processBA,mostCurrent._helper.getObject());
 };
 };
anywheresoftware.b4a.keywords.Common.CallSubNew(processBA,(Object)(mostCurrent._main.getObject()),"FinishActivity");
return "";
}
public static boolean  _application_error(anywheresoftware.b4a.objects.B4AException _error,String _stacktrace) throws Exception{
// Returns false for every error without looking at the exception or stack trace.
return false;
}
}
