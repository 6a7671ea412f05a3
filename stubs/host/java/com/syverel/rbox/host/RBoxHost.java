// Stands in for the Android device that hosts the app: on a phone Android creates the
// starter service and the activities the app starts, knows the device's android_id and what the media
// framework knows about each audio source, and a user types the settings. Here Robolectric is the
// host and this "test" does the host's part and nothing more. It does not touch app internals.
//
//   terminal 1:  mvn -q test-compile exec:java@backend              (the backend stand-in)
//   terminal 2:  mvn test -Dtest=RBoxHost -Drbox.seconds=60          (this host, for 60 s of real time)
// System properties (pom defaults): rbox.seconds, rbox.host (typed as the server host on the settings
// screen), rbox.deviceid, rbox.token, rbox.androidid, rbox.media.seconds (duration of every audio source),
// rbox.root (true: a rooted device). External storage is mounted. The media framework reads each audio
// source (a file, or an https URL): one that cannot be read or is empty fails to load, as on a phone.
// The settings are typed the first time the settings screen opens only. The backend's certificate is
// trusted through -Djavax.net.ssl.trustStore (set by the pom).
package com.syverel.rbox.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import ice.rootcmd.RootCmd;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 33)
public class RBoxHost {

    private static final String SETTINGS_ACTIVITY = "com.syverel.rbox.options";

    /** One open activity: its controller and whether it is in front (resumed) or behind (stopped). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        boolean resumed;

        Screen(ActivityController<? extends Activity> controller) {
            this.controller = controller;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private Application app;
    private ShadowApplication shadowApp;
    private ShadowLooper mainLooper;
    /** The activity stack, top last. */
    private final List<Screen> screens = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 1;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private boolean settingsTyped;

    @Test
    public void run() throws Exception {
        long seconds = Long.parseLong(System.getProperty("rbox.seconds", "60"));
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        mainLooper = shadowOf(Looper.getMainLooper());

        // what the device knows
        String androidId = System.getProperty("rbox.androidid", "7f3a9c21b4d05e68");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        // Every audio source reports this same duration, whatever it holds. On a device the media
        // framework reads each source's duration from the media itself.
        final int durationMs = (int) (Double.parseDouble(System.getProperty("rbox.media.seconds", "30")) * 1000);
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            String src = describe(ds);
            try (InputStream in = src.startsWith("https:") ? new URL(src).openStream() : new FileInputStream(src)) {
                long size = in.transferTo(OutputStream.nullOutputStream());
                if (size == 0) throw new IOException("no audio data");
                say("media framework: " + src + " (" + size + " bytes) lasts " + durationMs + " ms");
                return new ShadowMediaPlayer.MediaInfo(durationMs, 100);
            } catch (IOException e) {
                say("media framework: cannot read " + src + ": " + e);
                // a file fails in setDataSource; a stream is never prepared, its error listener is told
                if (!src.startsWith("https:")) throw new UncheckedIOException(e);
                new Handler(Looper.getMainLooper()).post(() -> {
                    for (ShadowMediaPlayer p : players)
                        if (ds.equals(p.getDataSource()) && p.getState() == ShadowMediaPlayer.State.PREPARING)
                            p.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                });
                return new ShadowMediaPlayer.MediaInfo(durationMs, -1);
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (Boolean.getBoolean("rbox.root")) RootCmd.setHaveRoot(true);
        say("android_id " + androidId + (RootCmd.haveRoot() ? ", rooted" : "") + "; running " + seconds
                + " s; server host for the settings screen: " + System.getProperty("rbox.host", ""));

        // Android creates and starts the starter service when the app is launched
        startService(new Intent(app, com.syverel.rbox.starter.class));

        long end = System.currentTimeMillis() + seconds * 1000;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            serveComponents();
            long now = System.currentTimeMillis();
            // the looper's clock follows the wall clock: the time that really passed is run
            mainLooper.idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            // Posted messages and timers run in a batch after each sleep, so they fire up to about
            // 100 ms after they are due. Services and activities the app starts or finishes are
            // handled only on the next pass. On a device the main looper runs each message when it
            // is due, and Android handles these requests promptly.
            Thread.sleep(100);
        }
        serveComponents();
        say("done after " + seconds + " s; open screens: " + describeScreens());
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.resetStaticState();
    }

    // ---------------------------------------------------------------- components the app starts

    /** Does what Android does with the services and activities the app started or stopped since the last call. */
    private void serveComponents() throws Exception {
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) startService(i);
        for (Intent i; (i = shadowApp.getNextStoppedService()) != null; ) stopService(i);
        for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; ) startActivity(i);
        closeFinishedActivities();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        Class<?> cls = appClass(intent);
        if (cls == null || !Service.class.isAssignableFrom(cls)) {
            say("no service of this app for " + intent);
            return;
        }
        ServiceController<? extends Service> sc = services.get(cls.getName());
        if (sc == null) {
            say("create service " + cls.getName());
            sc = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
            services.put(cls.getName(), sc);
        }
        say("start service " + cls.getName());
        // startId comes from one counter shared by every service and never restarts. Android
        // numbers each service's start requests on their own, beginning at 1 again when a service
        // is created anew, so a service that compares ids sees other values here.
        sc.withIntent(intent).startCommand(0, startId++);
    }

    private void stopService(Intent intent) {
        ComponentName c = intent.getComponent();
        ServiceController<? extends Service> sc = c == null ? null : services.remove(c.getClassName());
        if (sc == null) return;
        say("destroy service " + c.getClassName());
        // Here the service is always destroyed on stopService. Android keeps a stopped service
        // alive while clients are still bound to it.
        sc.destroy();
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) throws Exception {
        Class<?> cls = appClass(intent);
        if (cls == null || !Activity.class.isAssignableFrom(cls)) {
            // e.g. the package installer: not part of this app, not present on this host
            say("no activity on this device handles " + intent);
            return;
        }
        Screen existing = find(cls.getName());
        Screen top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (existing != null) {
            // a B4A activity has one instance: it is brought to the front and gets the new intent
            say("bring to front " + cls.getName());
            if (existing != top) {
                sendBack(top);
                screens.remove(existing);
                screens.add(existing);
            }
            if (!existing.resumed) {
                existing.controller.restart().start().newIntent(intent).resume().topActivityResumed(true);
                existing.resumed = true;
            } else {
                existing.controller.newIntent(intent);
            }
        } else {
            say("open " + cls.getName());
            sendBack(top);
            Screen s = new Screen(Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup());
            s.resumed = true;
            screens.add(s);
            if (cls.getName().equals(SETTINGS_ACTIVITY) && !settingsTyped) {
                settingsTyped = true;
                fillSettings(s.activity());
            }
        }
    }

    private void sendBack(Screen s) {
        if (s == null || !s.resumed) return;
        s.controller.pause().stop();
        s.resumed = false;
    }

    /** Activities that called finish(): destroyed; the one below comes back to the front. */
    private void closeFinishedActivities() {
        boolean topGone = false;
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen s = screens.get(i);
            if (!s.activity().isFinishing()) continue;
            say("close " + s.activity().getClass().getName());
            if (s.resumed) s.controller.pause().stop();
            s.controller.destroy();
            if (i == screens.size() - 1) topGone = true;
            screens.remove(i);
        }
        if (topGone && !screens.isEmpty()) {
            Screen top = screens.get(screens.size() - 1);
            if (!top.resumed) {
                say("back to " + top.activity().getClass().getName());
                top.controller.restart().start().resume().topActivityResumed(true);
                top.resumed = true;
            }
        }
    }

    private Screen find(String className) {
        for (Screen s : screens) if (s.activity().getClass().getName().equals(className)) return s;
        return null;
    }

    /** The app's class an explicit intent names, or null (an implicit intent, another package). */
    private Class<?> appClass(Intent intent) {
        // Only explicit intents naming a class of this app are resolved. Android also resolves
        // implicit intents through intent filters to any installed component, so such an intent
        // starts nothing here and is only logged.
        ComponentName c = intent.getComponent();
        if (c == null || !c.getPackageName().equals(app.getPackageName())) return null;
        try {
            return Class.forName(c.getClassName(), true, app.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- the user at the settings screen

    /** Types server host, device id and token (rbox.host / rbox.deviceid / rbox.token) and presses OK. */
    private void fillSettings(Activity a) {
        mainLooper.idle();
        type(a, System.getProperty("rbox.host", ""), "edittexthost");
        type(a, System.getProperty("rbox.deviceid", ""), "edittextdeviceid");
        type(a, System.getProperty("rbox.token", ""), "edittexttoken");
        View ok = view(a, "buttonok");
        if (ok == null) {
            say("settings screen: no OK button found");
            return;
        }
        say("settings screen: press OK");
        ok.performClick();
        mainLooper.idle();
    }

    private void type(Activity a, String value, String id) {
        View v = view(a, id);
        if (!(v instanceof TextView)) {
            say("settings screen: no field for " + id);
            return;
        }
        if (value.isEmpty()) return;
        say("settings screen: type " + (id.endsWith("token") ? "***" : value) + " into " + id);
        ((TextView) v).setText(value);
    }

    private View view(Activity a, String name) {
        int id = a.getResources().getIdentifier(name, "id", app.getPackageName());
        return id == 0 ? null : a.findViewById(id);
    }

    // ---------------------------------------------------------------- output

    private String describeScreens() {
        StringBuilder sb = new StringBuilder();
        for (Screen s : screens)
            sb.append(sb.length() == 0 ? "" : ", ").append(s.activity().getClass().getSimpleName()).append(s.resumed ? " (front)" : "");
        return sb.length() == 0 ? "none" : sb.toString();
    }

    /** The data source's path or URL, for the log (DataSource keeps it in a private field). */
    private static String describe(DataSource ds) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return String.valueOf(f.get(ds));
        } catch (Exception e) {
            return String.valueOf(ds);
        }
    }

    private static void say(String msg) {
        System.out.println("[host] " + msg);
        System.out.flush();
    }
}
