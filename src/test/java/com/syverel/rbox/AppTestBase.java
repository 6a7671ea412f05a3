/*
 * Base for the app tests. Before each test it clears static state left by an earlier run and
 * copies the backend example data to a temporary folder. It then starts the backend server on a
 * free port over that copy and sets the device ID, and Robolectric's media player reports
 * 30-second media. Tests store settings and start the starter service through startApp, then move
 * the main looper in real time with run and runUntil while network work proceeds on other threads.
 * After each test playback is stopped, the server is closed and the statics are cleared again.
 */
package com.syverel.rbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.ServiceHelper;

import com.syverel.rbox.backend.BackendServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collection;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app as its host does (the starter service, started by Robolectric) against the backend
 * stand-in on 127.0.0.1, serving a copy of the example data folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Device ID written to the secure settings; storeSettings encrypts with it, so the app can
     * decrypt its settings only if it reads the same value.
     */
    static final String ANDROID_ID = "a1b2c3d4e5f60718";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected BackendServer backend;
    protected Path data;
    protected String host;

    @Before
    public void setUpHost() throws Exception {
        // Clears statics left by an earlier failed test before anything reads them.
        resetProcess();
        data = tmp.newFolder("backend-data").toPath();
        Path example = Paths.get(System.getProperty("rbox.backend.data", "stubs/backend-data"));
        // Files.walk lists each directory before its contents, so folders exist before files are
        // copied into them. Paths containing "received" are skipped, so received() sees only what
        // this run posts.
        try (Stream<Path> files = Files.walk(example)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(example.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else if (!p.toString().contains("received")) Files.copy(p, to);
            }
        }
        // Port 0 lets the server take a free port; the real port is read back into host.
        backend = BackendServer.start(data.toString(), 0, System.getProperty("rbox.tls.keystore"));
        host = "127.0.0.1:" + backend.getPort();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Every media source reports a 30000 ms duration and a 50 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 50));
    }

    @After
    public void tearDownHost() throws Exception {
        // The app may not exist if the test failed early; only an initialized app is stopped, so
        // its players are released before the next test.
        if (starter._rboxapp != null && starter._rboxapp.IsInitialized()) {
            starter._rboxapp._stopplayback();
        }
        backend.stop();
        // Clears the player exceptions and media info a test registered, so they do not carry into
        // the next test.
        ShadowMediaPlayer.resetStaticState();
        resetProcess();
    }

    /** A new process: the modules' and the runtime's static state is dropped, as when Android starts the app again. */
    static void resetProcess() throws Exception {
        for (Class<?> c : new Class<?>[] {starter.class, main.class, options.class, helper.class,
                httputils2service.class, BA.class, ServiceHelper.class, ServiceHelper.StarterHelper.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Instance fields and static final primitives are skipped; the latter are
                // constants and cannot be set by reflection.
                if (!Modifier.isStatic(m) || f.getType().isPrimitive() && Modifier.isFinal(m)) continue;
                f.setAccessible(true);
                Object v = f.get(null);
                // Collections and maps are emptied in place, which works even for final fields.
                // Booleans become false, except isFirst, which returns to true. Other non-final
                // object fields except strings become null, while strings and non-boolean
                // primitives keep their values.
                if (v instanceof Collection) ((Collection<?>) v).clear();
                else if (v instanceof java.util.Map) ((java.util.Map<?, ?>) v).clear();
                else if (f.getType() == boolean.class) f.setBoolean(null, f.getName().equals("isFirst"));
                else if (!Modifier.isFinal(m) && !f.getType().isPrimitive() && f.getType() != String.class) f.set(null, null);
            }
        }
    }

    /** Stores the settings the way the settings screen does: encrypted with the android_id. */
    protected void storeSettings(String deviceId, String token) throws Exception {
        keyvaluestore kvs = new keyvaluestore();
        // A BA for the starter service gives the store the application context the app uses.
        BA ba = new BA(RuntimeEnvironment.getApplication(), null, null, "com.syverel.rbox", "com.syverel.rbox.starter");
        // The same internal folder and "Db" name the app opens, so the app finds these rows at
        // start.
        kvs._initialize(ba, Common.File.getDirInternal(), "Db");
        kvs._putencrypted("Host", host, ANDROID_ID);
        kvs._putencrypted("DeviceId", deviceId, ANDROID_ID);
        kvs._putencrypted("Token", token, ANDROID_ID);
        kvs._close();
    }

    /** Android creates and starts the starter service: the app starts. */
    protected rboxapp startApp(String deviceId, String token) throws Exception {
        storeSettings(deviceId, token);
        // create() then startCommand(flags 0, start ID 1) runs onCreate and onStartCommand as
        // Android would.
        Robolectric.buildService(starter.class).create().startCommand(0, 1);
        // The started service leaves the app object in this static field.
        return starter._rboxapp;
    }

    /** Keeps the main looper running in real time. */
    protected void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // idleFor advances the paused main looper 20 ms and runs what is due; the sleep lets
            // work on other threads, such as HTTP calls and the backend, keep pace in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Runs the looper until the condition holds; fails after timeoutMillis. */
    protected void runUntil(String what, long timeoutMillis, Check condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before each step, so one that already holds returns at once;
        // the assert fails only once the deadline has passed with the condition still false.
        while (!condition.holds()) {
            assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < end);
            run(40);
        }
    }

    protected String received(String name) throws IOException {
        Path p = data.resolve("received").resolve(name);
        // A missing file gives an empty string, so callers can test contains without checking
        // existence.
        return Files.exists(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8) : "";
    }

    protected void writeData(String name, String text) throws IOException {
        Files.write(data.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    protected String readData(String name) throws IOException {
        return new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
    }
}
