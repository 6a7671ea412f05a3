/*
 * Activity that mirrors the player held in starter._rboxapp and offers a single play/stop control.
 * onCreate builds processBA once, runs every module's process globals once, and starts the starter
 * service if it does not exist yet. Between resume and pause, _uitimer ticks every 500 ms and
 * UpdateUI repaints the labels from the player's fields. Most subs are static and act on static
 * views, so the player can call Playing, Stopped, ShowSettings and FinishActivity without an
 * instance. UpdateUI returns early when no layout is loaded.
 */
package com.syverel.rbox;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

/**
 * Main activity (layout "1", laid out by designerscripts.LS_1): shows the state of the player that
 * the starter service holds (message or countdown, track title, version, time and progress, mode,
 * cache size) and its control starts and stops playback. The player calls Playing, Stopped,
 * ShowSettings and FinishActivity on it.
 */
public class main extends android.app.Activity{
	public static main mostCurrent;
	public static BA processBA;
	/**
	 * True until the first activity_create of the process, so first-time setup such as the timer's
	 * Initialize runs once.
	 */
	static boolean isFirst = true;
	/**
	 * Makes every module's globals run once per process, whichever module calls first.
	 */
	private static boolean processGlobalsRun = false;
	public anywheresoftware.b4a.objects.ActivityWrapper _activity;
    /**
     * Static, so it survives recreation of the activity; the first activity_create initializes it
     * on main's processBA.
     */
    public static anywheresoftware.b4a.objects.Timer _uitimer = null;
    /**
     * The views are static and filled by LoadLayout. They stay null until the first layout load,
     * which UpdateUI checks through _labelcontrol.
     */
    public static anywheresoftware.b4a.objects.LabelWrapper _labelcontrol = null;
    public static anywheresoftware.b4a.objects.LabelWrapper _labelmode = null;
    public static anywheresoftware.b4a.objects.LabelWrapper _labelcache = null;
    public static anywheresoftware.b4a.objects.LabelWrapper _labeltime = null;
    public static anywheresoftware.b4a.objects.ProgressBarWrapper _progressbarposition = null;
    public static anywheresoftware.b4a.objects.LabelWrapper _labelmessage = null;
    public static anywheresoftware.b4a.objects.LabelWrapper _labelversion = null;
    public static anywheresoftware.b4a.objects.LabelWrapper _labeltitle = null;
    public Common __c = null;
    public b4a.example.dateutils _dateutils = null;
    public com.syverel.rbox.starter _starter = null;
    public com.syverel.rbox.options _options = null;
    public com.syverel.rbox.helper _helper = null;
    public com.syverel.rbox.httputils2service _httputils2service = null;

public static Class<?> getObject() {
		return main.class;
	}
	/** Builds the module's BA once per process (the starter service may call this before main exists). */
	private static void createProcessBA(android.content.Context context) {
		if (processBA == null) {
			processBA = new BA(context, null, null, "com.syverel.rbox", "com.syverel.rbox.main");
			processBA.loadHtSubs(main.class);
		}
	}
	/** Runs the process globals of every module, once per process. */
	public static void initializeProcessGlobals() {
		createProcessBA(BA.applicationContext);
		if (main.processGlobalsRun == false) {
			// The flag is set before the calls, so a repeated call meanwhile does not run them
			// twice. If one fails, the exception is rethrown and the flag stays set.
			main.processGlobalsRun = true;
			try {
				main._process_globals();
				starter._process_globals();
				options._process_globals();
				helper._process_globals();
				httputils2service._process_globals();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mostCurrent = this;
		createProcessBA(this.getApplicationContext());
		initializeProcessGlobals();
		// Opened before the starter service (from the launcher): the service is started first, as
		// it holds the player.
		if (starter.processBA == null) {
			anywheresoftware.b4a.keywords.Common.StartService(processBA,(Object)(starter.getObject()));
		}
		_activity = new anywheresoftware.b4a.objects.ActivityWrapper();
		_activity.Initialize(this, processBA, "activity");
		BA.LogInfo("** Activity (main) Create, isFirst = " + isFirst + " **");
		processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
		// Cleared after the event, so a recreated activity gets FirstTime false.
		isFirst = false;
	}
	@Override
	public void onResume() {
		super.onResume();
		mostCurrent = this;
		// Un-pausing runs the calls that were queued for main (CallSubDelayed) while it was paused.
		processBA.setActivityPaused(false);
		BA.LogInfo("** Activity (main) Resume **");
		processBA.raiseEvent(null, "activity_resume");
	}
	@Override
	public void onPause() {
		super.onPause();
		// A replaced instance's late onPause must not pause processBA for the newer instance.
		if (mostCurrent != this)
			return;
		processBA.setActivityPaused(true);
		BA.LogInfo("** Activity (main) Pause, UserClosed = " + this.isFinishing() + " **");
		processBA.raiseEvent2(null, true, "activity_pause", false, this.isFinishing());
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mostCurrent == this) {
			processBA.setActivityPaused(true);
			mostCurrent = null;
		}
	}
public static String  _process_globals() throws Exception{
// Refreshes the screen while main is visible.
_uitimer = new anywheresoftware.b4a.objects.Timer();
return "";
}
public static String  _activity_create(boolean _firsttime) throws Exception{
mostCurrent._activity.LoadLayout("1",processBA);
if (_firsttime) { 
// The timer is initialized once and reused by recreated activities; resume enables it.
_uitimer.Initialize(processBA,"UITimer",(long) (500));
 };
_updateui();
return "";
}
public static String  _activity_resume() throws Exception{
_updateui();
_uitimer.setEnabled(anywheresoftware.b4a.keywords.Common.True);
return "";
}
public static String  _activity_pause(boolean _userclosed) throws Exception{
// Stopped while hidden. Playing and Stopped still call UpdateUI, which repaints the static views.
_uitimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
return "";
}
public static String  _uitimer_tick() throws Exception{
_updateui();
return "";
}
public static String  _labelcontrol_click() throws Exception{
// Starts playback while the player is off, otherwise stops it.
if (starter._rboxapp==null || anywheresoftware.b4a.keywords.Common.Not(starter._rboxapp.IsInitialized())) { 
anywheresoftware.b4a.keywords.Common.StartService(processBA,(Object)(starter.getObject()));
return "";
 };
// Decided by _state alone: any state other than off counts as running, and the click stops it.
if (starter._rboxapp._state==starter._rboxapp._state_off) { 
starter._rboxapp._tracelog("Main","Control: Play(MANUALLY)");
starter._rboxapp._play(starter._rboxapp._play_mode_manually);
 }else {
starter._rboxapp._tracelog("Main","Control: Stop");
starter._rboxapp._stopplayback();
// Called directly, so the helper is stopped at once if _state is now off.
_stopped();
 };
_updateui();
return "";
}
public static String  _playing() throws Exception{
// The player keeps a helper service running while it is on.
anywheresoftware.b4a.keywords.Common.StartService(processBA,(Object)(helper.getObject()));
_updateui();
return "";
}
public static String  _stopped() throws Exception{
// The helper is stopped only once the player is off; a Stopped call while the player still runs
// just repaints.
if (starter._rboxapp!=null && starter._rboxapp.IsInitialized() && starter._rboxapp._state==starter._rboxapp._state_off) { 
anywheresoftware.b4a.keywords.Common.StopService(processBA,(Object)(helper.getObject()));
 };
_updateui();
return "";
}
public static String  _showsettings() throws Exception{
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,(Object)(options.getObject()));
return "";
}
public static String  _finishactivity() throws Exception{
_uitimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
// Callable with no activity shown, hence the null checks. The timer is disabled first so no tick
// repaints a finishing screen.
if (mostCurrent!=null && mostCurrent._activity!=null) { 
mostCurrent._activity.Finish();
 };
return "";
}
public static String  _formattime(long _ms) throws Exception{
long _seconds = 0L;
// 185000 ms is shown as 3:05.
_seconds = (long) (_ms/(double)1000);
// Minutes are not capped and seconds are padded to two digits: 3725000 ms gives 62:05.
return BA.NumberToString((long) (_seconds/(double)60))+":"+anywheresoftware.b4a.keywords.Common.NumberFormat2(_seconds%60,2,0,0,false);
}
public static String  _updateui() throws Exception{
com.syverel.rbox.rboxapp _rb = null;
com.syverel.rbox.rboxapp._trackdata _track = null;
String _title = "";
long _position = 0L;
long _duration = 0L;
// Nothing is shown before the layout is loaded.
if (mostCurrent==null || _labelcontrol==null) { 
return "";};
_rb = starter._rboxapp;
// Before the player exists, only the app label and version code are shown, and the control shows
// play.
if (_rb==null || anywheresoftware.b4a.keywords.Common.Not(_rb.IsInitialized())) { 
_labelmessage.setText(BA.ObjectToCharSequence("Please wait..."));
_labeltitle.setText(BA.ObjectToCharSequence(""));
_labelversion.setText(BA.ObjectToCharSequence(anywheresoftware.b4a.keywords.Common.Application.getLabelName()+" v"+BA.NumberToString(anywheresoftware.b4a.keywords.Common.Application.getVersionCode())));
_labeltime.setText(BA.ObjectToCharSequence(""));
_progressbarposition.setProgress((int) (0));
_labelmode.setText(BA.ObjectToCharSequence(""));
_labelcache.setText(BA.ObjectToCharSequence(""));
_labelcontrol.setText(BA.ObjectToCharSequence(anywheresoftware.b4a.keywords.Common.Chr((int) (0x25b6))));
return "";
 };
// The countdown to the next scheduled event replaces the status message while it runs.
if (_rb._countdownmillis>0) { 
_labelmessage.setText(BA.ObjectToCharSequence(_rb._countdowntext));
 }else {
_labelmessage.setText(BA.ObjectToCharSequence(_rb._statusmessage));
 };
_track = _rb._playingtrack;
_title = _rb._currenttrackname;
// A playing track's non-empty Title takes the place of _currenttrackname; with the player off the
// title is blank either way.
if (_track!=null && _track.IsInitialized && _track.Title!=null && (_track.Title).equals("") == false) { 
_title = _track.Title;};
if (_rb._state==_rb._state_off) { 
_title = "";};
_labeltitle.setText(BA.ObjectToCharSequence(_title));
// An empty _appname falls back to the launcher label, giving "<label> v12" for version code 12.
_labelversion.setText(BA.ObjectToCharSequence((((_rb._appname).equals("")) ? (anywheresoftware.b4a.keywords.Common.Application.getLabelName()) : (_rb._appname))+" v"+BA.NumberToString(_rb._appversion)));
// Time and progress of the playing track; a stream without a known duration shows its position only.
if (_track!=null && _track.IsInitialized && _rb._state!=_rb._state_off) { 
// Position and duration stay 0 while the player is off or has no track, which leads to the blank
// branch below.
_position = _track.Position;
_duration = _track.Duration;
 };
if (_duration>0) { 
_labeltime.setText(BA.ObjectToCharSequence(_formattime(_position)+" / "+_formattime(_duration)));
// The percentage is capped at 100: 30000 of 120000 shows 25, and 90000 of 60000 would be 150 but
// shows 100.
_progressbarposition.setProgress((int) (anywheresoftware.b4a.keywords.Common.Min(100,_position*100/(double)_duration)));
 }else if(_position>0) { 
_labeltime.setText(BA.ObjectToCharSequence(_formattime(_position)));
_progressbarposition.setProgress((int) (0));
 }else {
_labeltime.setText(BA.ObjectToCharSequence(""));
_progressbarposition.setProgress((int) (0));
 };
if (_rb._cachemode) { 
_labelmode.setText(BA.ObjectToCharSequence("Cache mode"));
_labelcache.setText(BA.ObjectToCharSequence("Cache: "+BA.NumberToString(_rb._cachesize)+" tracks"));
 }else {
_labelmode.setText(BA.ObjectToCharSequence("Streaming"));
_labelcache.setText(BA.ObjectToCharSequence(""));
 };
// The control shows play while the player is off and stop while it runs.
if (_rb._state==_rb._state_off) { 
_labelcontrol.setText(BA.ObjectToCharSequence(anywheresoftware.b4a.keywords.Common.Chr((int) (0x25b6))));
 }else {
_labelcontrol.setText(BA.ObjectToCharSequence(anywheresoftware.b4a.keywords.Common.Chr((int) (0x25a0))));
 };
return "";
}
}
