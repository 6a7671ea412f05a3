/*
 * Settings screen that reads and writes the player's host, device id and token through the
 * player's settings store. On create it loads layout "2" and fills the fields, preferring the
 * stored encrypted values and using the player's current values where a stored one is empty. OK
 * trims the inputs and stores them under the keys from process globals with the player's store
 * tag. It then copies them into the player, stops the player if it is running, starts manual
 * playback and closes. Without a player, OK only starts the starter service and the screen stays
 * open.
 */
package com.syverel.rbox;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

/**
 * Settings activity (layout "2", laid out by designerscripts.LS_2): shows the stored server host,
 * device id and token; OK stores them encrypted, hands them to the player and plays; Cancel closes
 * it. The player opens it through main's ShowSettings when the device id or token is empty.
 */
public class options extends android.app.Activity{
	public static options mostCurrent;
	public static BA processBA;
	/**
	 * True only for the first create in the process; activity_create here does not use it.
	 */
	static boolean isFirst = true;
	public anywheresoftware.b4a.objects.ActivityWrapper _activity;
    /**
     * Set by _process_globals and empty until then; onCreate runs main.initializeProcessGlobals
     * before the layout loads.
     */
    public static String _key_host = "";
    public static String _key_deviceid = "";
    public static String _key_token = "";
    public static anywheresoftware.b4a.objects.PanelWrapper _panel1 = null;
    public static anywheresoftware.b4a.objects.ButtonWrapper _buttonok = null;
    public static anywheresoftware.b4a.objects.ButtonWrapper _buttoncancel = null;
    public static anywheresoftware.b4a.objects.EditTextWrapper _edittexthost = null;
    public static anywheresoftware.b4a.objects.EditTextWrapper _edittextdeviceid = null;
    public static anywheresoftware.b4a.objects.EditTextWrapper _edittexttoken = null;
    public Common __c = null;
    public b4a.example.dateutils _dateutils = null;
    public com.syverel.rbox.main _main = null;
    public com.syverel.rbox.starter _starter = null;
    public com.syverel.rbox.helper _helper = null;
    public com.syverel.rbox.httputils2service _httputils2service = null;

public static Class<?> getObject() {
		return options.class;
	}
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mostCurrent = this;
		// Built once per process from the application context, so it survives recreation of this
		// activity.
		if (processBA == null) {
			processBA = new BA(this.getApplicationContext(), null, null, "com.syverel.rbox", "com.syverel.rbox.options");
			processBA.loadHtSubs(options.class);
		}
		// The process globals (the store keys below) exist even when options is the first screen.
		main.initializeProcessGlobals();
		_activity = new anywheresoftware.b4a.objects.ActivityWrapper();
		_activity.Initialize(this, processBA, "activity");
		BA.LogInfo("** Activity (options) Create, isFirst = " + isFirst + " **");
		processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
		isFirst = false;
	}
	@Override
	public void onResume() {
		super.onResume();
		mostCurrent = this;
		// Un-pausing runs the calls that were queued for options (CallSubDelayed) while it was paused.
		processBA.setActivityPaused(false);
		BA.LogInfo("** Activity (options) Resume **");
		processBA.raiseEvent(null, "activity_resume");
	}
	@Override
	public void onPause() {
		super.onPause();
		if (mostCurrent != this)
			return;
		processBA.setActivityPaused(true);
		BA.LogInfo("** Activity (options) Pause, UserClosed = " + this.isFinishing() + " **");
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
// The keys under which the player stores its settings (encrypted with its store tag).
_key_host = "Host";
_key_deviceid = "DeviceId";
_key_token = "Token";
return "";
}
public static String  _activity_create(boolean _firsttime) throws Exception{
mostCurrent._activity.LoadLayout("2",processBA);
// Runs on every create, including recreation, and reads the store again each time.
_loadsettings();
return "";
}
public static String  _loadsettings() throws Exception{
com.syverel.rbox.rboxapp _rb = null;
String _host = "";
String _deviceid = "";
String _token = "";
_rb = starter._rboxapp;
// Without a player or store, all fields stay empty and device id gets the focus.
if (_rb!=null && _rb.IsInitialized() && _rb._settingsstore!=null) { 
// An absent key yields the default "", which then falls back to the player's current value below.
_host = BA.ObjectToString(_rb._settingsstore._getencrypted(_key_host,(Object)(""),_rb._storetag));
_deviceid = BA.ObjectToString(_rb._settingsstore._getencrypted(_key_deviceid,(Object)(""),_rb._storetag));
_token = BA.ObjectToString(_rb._settingsstore._getencrypted(_key_token,(Object)(""),_rb._storetag));
// Nothing stored yet: the values the player runs with.
if ((_host).equals("")) { 
_host = _rb._host;};
if ((_deviceid).equals("")) { 
_deviceid = _rb._deviceid;};
if ((_token).equals("")) { 
_token = _rb._token;};
 };
_edittexthost.setText(BA.ObjectToCharSequence(_host));
_edittextdeviceid.setText(BA.ObjectToCharSequence(_deviceid));
_edittexttoken.setText(BA.ObjectToCharSequence(_token));
// The first empty field gets the focus.
if ((_deviceid).equals("")) { 
_edittextdeviceid.RequestFocus();
 }else if((_token).equals("")) { 
_edittexttoken.RequestFocus();
 };
return "";
}
public static String  _buttonok_click() throws Exception{
com.syverel.rbox.rboxapp _rb = null;
String _host = "";
String _deviceid = "";
String _token = "";
// Inputs are trimmed, so " abc " is stored as "abc"; empty values are stored as well.
_host = _edittexthost.getText().trim();
_deviceid = _edittextdeviceid.getText().trim();
_token = _edittexttoken.getText().trim();
_rb = starter._rboxapp;
if (_rb==null || anywheresoftware.b4a.keywords.Common.Not(_rb.IsInitialized())) { 
// The player is created by the starter service; the settings are kept on screen until it exists.
BA.LogInfo("Options: the player is not initialized yet");
// Nothing is stored in this case, and the screen stays open so OK can be pressed again once the
// player exists.
anywheresoftware.b4a.keywords.Common.StartService(processBA,(Object)(starter.getObject()));
return "";
 };
// Cleaned as at the player's start, so host:port stays as typed.
_host = _rb._sanitizename(_host);
// All three values are written with the same store tag that LoadSettings reads with.
_rb._settingsstore._putencrypted(_key_host,(Object)(_host),_rb._storetag);
_rb._settingsstore._putencrypted(_key_deviceid,(Object)(_deviceid),_rb._storetag);
_rb._settingsstore._putencrypted(_key_token,(Object)(_token),_rb._storetag);
_rb._host = _host;
_rb._deviceid = _deviceid;
_rb._token = _token;
_rb._tracelog("Options","Settings saved: Host="+_host+", DeviceId="+_deviceid);
// A running player is stopped first, so it starts again with the new settings.
if (_rb._state!=_rb._state_off) { 
_rb._stopplayback();
 };
// Manual mode, the same as main's control uses; the player's fields already hold the new values.
_rb._play(_rb._play_mode_manually);
// Closes right after starting playback, without waiting for its outcome.
mostCurrent._activity.Finish();
return "";
}
public static String  _buttoncancel_click() throws Exception{
mostCurrent._activity.Finish();
return "";
}
}
