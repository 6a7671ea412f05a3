/*
 * Feeds the backend's answers to the app's GetNext request and checks the branch each one takes:
 * the mode chosen, the state, the status message and how the GetNext timer is rearmed. The tests
 * change the backend's data files with writeData between requests. askAgain sends one request and
 * waits for its status message. deadHost provides an address where no server listens. The timer
 * interval shows the retry delay: 10000 ms is 10 s and 300000 ms is 5 min.
 */
package com.syverel.rbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import anywheresoftware.b4a.keywords.DateTime;

import java.net.ServerSocket;

import org.junit.Test;

/** Each answer of /str/play.cfm takes its branch in GetNext. */
public class ServerAnswersTest extends AppTestBase {

    /** A port nobody listens on: the server is unreachable. */
    static String deadHost() throws Exception {
        // Binding port 0 gets a free port, and the socket closes at the end of the block, so
        // nothing listens there afterwards.
        try (ServerSocket s = new ServerSocket(0)) {
            return "127.0.0.1:" + s.getLocalPort();
        }
    }

    /** Asks GetNext again and runs until its answer has been handled (the status message is set). */
    void askAgain(rboxapp app, String message) throws Exception {
        // The timer is stopped first so a tick cannot send a second request; clearing the message
        // keeps the wait from matching an earlier answer.
        app._getnexttimer.setEnabled(false);
        app._statusmessage = "";
        app._getnext(app._play_mode_automatically);
        runUntil("status message " + message, 15000, () -> app._statusmessage.startsWith(message));
    }

    /** 200: [PLAYLIST] (with [SAF]) streams, [SAF] alone switches to cache mode, neither retries in 10 s. */
    @Test
    public void okAnswerPicksTheModeByItsSections() throws Exception {
        rboxapp app = startApp("D1", "T1");
        runUntil("a track plays", 20000, () -> app._playing());
        assertFalse(app._cachemode);
        assertEquals(DateTime.DateParse("12/31/2099"), app._subscriptionenddate);

        // An answer without [PLAYLIST] or [SAF] counts as invalid, and the request is retried in
        // 10 s.
        writeData("play-streaming.ini", "; nothing the player knows\n[OTHER]\nKey=1\n");
        askAgain(app, "Invalid data");
        assertTrue(app._getnexttimer.getEnabled());
        assertEquals(10000L, app._getnexttimer.getInterval());

        writeData("backend.ini", "[BACKEND]\nMode=cache\n");
        // Called directly because the wait is on the mode, not on a status message.
        app._getnext(app._play_mode_automatically);
        runUntil("cache mode", 15000, () -> app._cachemode);
    }

    /** 427 by subcode (stop; stop and retry in 5 min; stop; retry in 10 s) and 512 (retry in 5 min). */
    @Test
    public void refusalsStopAndRetryBySubcode() throws Exception {
        rboxapp app = startApp("D3", "T3");
        // D3's first answer is a refusal that stops playback and retries in 5 minutes.
        runUntil("refused", 15000, () -> app._statusmessage.equals("Subscription suspended"));
        assertEquals(app._state_off, app._state);
        assertTrue(app._getnexttimer.getEnabled());
        assertEquals(300000L, app._getnexttimer.getInterval());

        // a token the server does not know: backend.ini's refusal, 5019 (no retry)
        app._token = "wrong";
        askAgain(app, "Device not registered");
        assertEquals(app._state_off, app._state);
        assertFalse(app._getnexttimer.getEnabled());
        // The known token is restored so that the following answers come from devices.ini.
        app._token = "T3";

        // Subcode 3000 stops the player and leaves the timer off, so no retry follows.
        writeData("devices.ini", "[D3]\nToken=T3\nStatus=427\nSubcode=3000\nMessage=Blocked\n");
        askAgain(app, "Blocked");
        assertEquals(app._state_off, app._state);
        assertFalse(app._getnexttimer.getEnabled());

        // Any other 427 subcode, such as 1234, stops the player and retries in 10 s.
        writeData("devices.ini", "[D3]\nToken=T3\nStatus=427\nSubcode=1234\nMessage=Try later\n");
        askAgain(app, "Try later");
        assertEquals(app._state_off, app._state);
        assertTrue(app._getnexttimer.getEnabled());
        assertEquals(10000L, app._getnexttimer.getInterval());

        writeData("devices.ini", "[D3]\nToken=T3\nStatus=512\nMessage=Maintenance\n");
        askAgain(app, "Maintenance");
        assertEquals(app._state_off, app._state);
        assertTrue(app._getnexttimer.getEnabled());
        assertEquals(300000L, app._getnexttimer.getInterval());
    }

    /** Unreachable server in streaming mode: the iads schedule is dropped, retry in 10 s; offline for more than a week: stop, retry in 5 min. */
    @Test
    public void unreachableServerRetriesAndStopsAfterAWeek() throws Exception {
        rboxapp app = startApp("D1", "T1");
        runUntil("a track plays", 20000, () -> app._playing());
        // Ticks now instead of waiting the minute, so the iads schedule is loaded before the
        // server goes away.
        app._adstimer_tick(); // the first status put the ads timer a minute out
        runUntil("the iads schedule is set", 10000, () -> app._adsini._hasentries());
        app._host = deadHost();

        askAgain(app, "The server is unavailable");
        assertTrue(app._connected);
        // Losing the server drops the iads schedule in streaming mode.
        assertFalse(app._adsini._hasentries());
        assertEquals(10000L, app._getnexttimer.getInterval());

        // Eight days exceed the one-week limit, so this failure stops playback and rearms the
        // timer for 5 minutes.
        app._offlinetime = 8 * DateTime.TicksPerDay;
        askAgain(app, "Offline for more than 8 days");
        assertEquals(app._state_off, app._state);
        assertTrue(app._mainplayer._isstopped());
        assertTrue(app._getnexttimer.getEnabled());
        assertEquals(300000L, app._getnexttimer.getInterval());
    }

    /** Unreachable server in cache mode: the stored schedule is applied again and playback goes on from it. */
    @Test
    public void unreachableServerInCacheModeUsesTheLocalSchedule() throws Exception {
        rboxapp app = startApp("D2", "T2");
        runUntil("the schedule is stored and applied", 30000,
                () -> app._cachemode && app._settingsstore._containskey("Schedule") && app._scheduleini._hasentries());
        app._host = deadHost();
        // Clearing the schedule first means any entries found afterwards were reapplied from the
        // store.
        app._scheduleini._clear();

        askAgain(app, "The server is unavailable");
        assertTrue(app._connected);
        assertTrue(app._cachemode);
        assertTrue("local schedule applied", app._scheduleini._hasentries());
        assertEquals(app._state_on, app._state);
        assertEquals(10000L, app._getnexttimer.getInterval());
    }
}
