/*
 * Checks the app's time handling on a playing app. At start the client clock and offline time are
 * restored from the store. MainTimer_Tick, called by hand with the clock timer off, notices device
 * and app clock jumps, counts offline minutes, stops playback once the subscription has ended and
 * reboots at the set hour only with root. GetUTCDateTime reads the server's Date header. Each tick
 * is steered by setting the app's clock fields directly, and the root helper's static state is
 * reset after every test.
 */
package com.syverel.rbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;

import ice.rootcmd.RootCmd;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The client clock, offline time, subscription end and reboot hour (MainTimer_Tick), the server's Date. */
public class ClockSubscriptionTest extends AppTestBase {

    @After
    public void noRoot() {
        // RootCmd state is static, so it is reset for the next test.
        RootCmd.setHaveRoot(false);
        RootCmd.clearRecordedCommands();
    }

    static boolean traced(rboxapp app, String text) {
        for (Object line : app._tracelogdata.getObject()) if (String.valueOf(line).contains(text)) return true;
        return false;
    }

    static long stored(rboxapp app, String key) throws Exception {
        // Reads a value decrypted with the app's store tag, 0 if absent, as a long.
        return BA.ObjectToLongNumber(app._settingsstore._getencrypted(key, 0, app._storetag));
    }

    /** Starts playing with the app's own clock timer off, so the test ticks MainTimer itself. */
    rboxapp playing(String deviceId, String token) throws Exception {
        rboxapp app = startApp(deviceId, token);
        runUntil("a track plays", 40000, () -> app._playing());
        app._clocktimer.setEnabled(false);
        return app;
    }

    /** One MainTimer tick that sees second 0 of a minute (the per-minute work) and no clock jump. */
    static void minuteTick(rboxapp app) throws Exception {
        // Integer division rounds now down to its minute, e.g. 125300 to 120000, giving second 0.
        app._clientdatetime = System.currentTimeMillis() / 60000 * 60000;
        app._devicedatetime = 0;
        app._devicelastdatetime = 0;
        app._maintimer_tick();
    }

    /** CheckDateTime at start: the client clock is the device clock plus the stored delta; offline time is restored;
     *  the device time is saved. */
    @Test
    public void startTakesTheClientClockFromTheStore() throws Exception {
        keyvaluestore kvs = new keyvaluestore();
        kvs._initialize(new BA(RuntimeEnvironment.getApplication(), null, null, "com.syverel.rbox", "com.syverel.rbox.starter"),
                Common.File.getDirInternal(), "Db");
        // Written with the key the app decrypts with, before start, so CheckDateTime reads them at
        // start.
        kvs._putencrypted("DeltaDateTime", 3600000L, ANDROID_ID);
        kvs._putencrypted("OfflineTime", 180000L, ANDROID_ID);
        kvs._close();
        long before = System.currentTimeMillis();
        rboxapp app = startApp("D1", "T1");
        assertEquals(3600000L, app._deltadatetime);
        assertEquals(180000L, app._offlinetime);
        // The client clock must lie between the device times before and after start, each plus the
        // one-hour delta.
        assertTrue(app._clientdatetime >= before + 3600000L && app._clientdatetime <= System.currentTimeMillis() + 3600000L);
        assertTrue(app._statustimer.getEnabled());
        assertTrue(stored(app, "DeviceDateTime") >= before);
    }

    /** MainTimer_Tick: device-clock and app-time jumps are noticed and the delta stored; offline minutes count, online resets. */
    @Test
    public void mainTimerFollowsClockJumpsAndCountsOfflineTime() throws Exception {
        rboxapp app = playing("D1", "T1");

        app._clientdatetime = System.currentTimeMillis() / 60000 * 60000 + 20000;
        app._devicedatetime = 0;
        // Last device time two minutes behind now while the app clock is about now: the tick sees
        // a device clock jump.
        app._devicelastdatetime = System.currentTimeMillis() - 120000;
        app._maintimer_tick();
        assertTrue(traced(app, "Device time changed"));
        assertTrue(Math.abs(System.currentTimeMillis() - app._devicelastdatetime) < 2000);
        // After the jump the delta is recomputed so that device time plus delta equals the client
        // clock.
        assertTrue(Math.abs(System.currentTimeMillis() + app._deltadatetime - app._clientdatetime) < 2000);
        assertEquals(app._deltadatetime, stored(app, "DeltaDateTime"));

        // App time ten minutes ahead of the tracked device time counts as an app-time jump; the
        // tick then aligns _devicedatetime to the client clock.
        app._devicedatetime = app._clientdatetime - 600000;
        app._maintimer_tick();
        assertTrue(traced(app, "App time changed"));
        assertEquals(app._clientdatetime, app._devicedatetime);

        app._connected = true; // GetNext found the server unreachable
        app._offlinetime = 0;
        minuteTick(app);
        // Each offline per-minute tick adds 60000 ms.
        assertEquals(60000L, app._offlinetime);
        minuteTick(app);
        assertEquals(120000L, app._offlinetime);
        assertEquals(120000L, stored(app, "OfflineTime"));
        assertTrue(traced(app, "offline for more than 2 minutes"));

        // Back online, the count resets and playback goes on.
        app._connected = false;
        minuteTick(app);
        assertEquals(0L, app._offlinetime);
        assertTrue(app._playing());
    }

    /** A cache-mode answer ending the subscription yesterday: offline, playback stops and GetNext is asked again in 5 minutes. */
    @Test
    public void endedSubscriptionStopsPlayback() throws Exception {
        DateTime.SetTimeZone(0);
        // With the time zone at 0, one day before now formats as yesterday's date in the app's
        // date format.
        String yesterday = DateTime.Date(System.currentTimeMillis() - DateTime.TicksPerDay);
        // Puts that date as the subscription end in the cache-mode answer.
        writeData("play-cache.ini", readData("play-cache.ini").replace("12/31/2099", yesterday));
        rboxapp app = playing("D2", "T2");
        // GetNext is then sent to ServerAnswersTest.deadHost(), and the wait below holds until the
        // app marks itself offline.
        app._host = ServerAnswersTest.deadHost();
        app._getnext(app._play_mode_automatically);
        runUntil("offline", 15000, () -> app._connected);

        minuteTick(app);
        assertEquals(app._state_off, app._state);
        assertTrue(app._stopped());
        assertEquals("Subscription expired " + yesterday, app._statusmessage);
        // 300000 ms is the five-minute retry.
        assertEquals(300000L, app._getnexttimer.getInterval());
    }

    /** At minute 0 of the answer's reboot hour (05 UTC) the player reboots through root; without root nothing is run. */
    @Test
    public void rebootsAtTheSetHourOnlyWithRoot() throws Exception {
        RootCmd.clearRecordedCommands();
        writeData("play-streaming.ini", readData("play-streaming.ini").replace("RebootTime=-1", "RebootTime=5"));
        rboxapp app = playing("D1", "T1");
        long now = System.currentTimeMillis();
        // now / day * day is midnight UTC, so device time plus this delta is 5 s past 05:00,
        // minute 0 of the reboot hour.
        app._deltadatetime = now / DateTime.TicksPerDay * DateTime.TicksPerDay + 5 * DateTime.TicksPerHour + 5000 - now;

        app._hasroot = false;
        minuteTick(app);
        // Without root only a trace line is written and playback continues.
        assertTrue(traced(app, "Rebooting is not supported"));
        assertTrue(RootCmd.getRecordedCommands().isEmpty());
        assertTrue(app._playing());

        // Both the helper's static flag and the app's own flag must say root.
        RootCmd.setHaveRoot(true);
        app._hasroot = true;
        minuteTick(app);
        // The reboot command runs on a later step, hence the wait.
        runUntil("reboot command", 8000, () -> RootCmd.getRecordedCommands().contains("reboot"));
        assertEquals(app._state_off, app._state);
    }

    /** GetUTCDateTime reads the server's Date header (0 when the server does not answer). */
    @Test
    public void utcDateTimeComesFromTheServersDateHeader() throws Exception {
        rboxapp app = startApp("D1", "T1");
        Common.ResumableSubWrapper w = app._getutcdatetime();
        runUntil("GetUTCDateTime completes", 10000, () -> w.getCompleted());
        long res = ((rboxapp.ResumableSub_GetUTCDateTime) w.getObject())._res;
        assertTrue("server time " + res, Math.abs(System.currentTimeMillis() - res) < 5000);
        // After GetUTCDateTime the date format is MM/dd/yyyy.
        assertEquals("MM/dd/yyyy", DateTime.getDateFormat());

        // The socket takes a free port and closes at once, leaving a port with nothing listening,
        // so the request gets no answer.
        try (ServerSocket s = new ServerSocket(0)) {
            app._host = "127.0.0.1:" + s.getLocalPort();
        }
        Common.ResumableSubWrapper w2 = app._getutcdatetime();
        runUntil("GetUTCDateTime completes", 10000, () -> w2.getCompleted());
        assertEquals(0L, ((rboxapp.ResumableSub_GetUTCDateTime) w2.getObject())._res);
    }
}
