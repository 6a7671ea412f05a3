package com.syverel.rbox;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

/**
 * Helper service: runs while the player is on (main starts it from Playing) as a foreground
 * service with a notification, so the process keeps playing in the background. The starter stops it
 * when the task is removed while the player is off.
 */
public class helper extends  android.app.Service{
    static helper mostCurrent;
	public static BA processBA;
    public static String _channelid = "";
    public static int _notificationid = 0;
    public Common _common = null;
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
        if (processBA == null) {
		    processBA = new BA(this, null, null, "com.syverel.rbox", "com.syverel.rbox.helper");
            processBA.loadHtSubs(this.getClass());
            // The process globals (channel and notification ids) exist even if main never ran.
            main.initializeProcessGlobals();
        }
        processBA.service = this;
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
        processBA.service = null;
        if (mostCurrent == this)
            mostCurrent = null;
	}
	@Override
	public android.os.IBinder onBind(android.content.Intent intent) {
		return null;
	}
public static String  _process_globals() throws Exception{
_channelid = "rbox_playback";
_notificationid = 1;
return "";
}
public static String  _service_create() throws Exception{
android.app.NotificationManager _nm = null;
// A notification channel is needed from Android 8 on.
if (android.os.Build.VERSION.SDK_INT>=26) { 
_nm = (android.app.NotificationManager) mostCurrent.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
_nm.createNotificationChannel(new android.app.NotificationChannel(_channelid,mostCurrent.getString(R.string.helper_channel),android.app.NotificationManager.IMPORTANCE_LOW));
 };
return "";
}
public static String  _service_start() throws Exception{
android.app.Notification.Builder _builder = null;
android.content.Intent _open = null;
// The notification opens the main screen.
_open = new android.content.Intent(mostCurrent,main.getObject());
_open.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
if (android.os.Build.VERSION.SDK_INT>=26) { 
_builder = new android.app.Notification.Builder(mostCurrent,_channelid);
 }else {
_builder = new android.app.Notification.Builder(mostCurrent);
 };
_builder.setSmallIcon(android.R.drawable.ic_media_play);
_builder.setContentTitle(Common.Application.getLabelName());
_builder.setContentText(mostCurrent.getString(R.string.helper_text));
_builder.setOngoing(Common.True);
_builder.setContentIntent(android.app.PendingIntent.getActivity(mostCurrent,0,_open,(android.os.Build.VERSION.SDK_INT>=23) ? (android.app.PendingIntent.FLAG_IMMUTABLE) : (android.app.PendingIntent.FLAG_UPDATE_CURRENT)));
mostCurrent.startForeground(_notificationid,_builder.build());
return "";
}
public static String  _service_destroy() throws Exception{
mostCurrent.stopForeground(Common.True);
return "";
}
}
