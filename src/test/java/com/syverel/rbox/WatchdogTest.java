/*
 * Checks the playback watchdog by calling _checktimer_tick directly. After each call the test
 * reads the timer interval, the strike counters and the player state. playing() first waits until
 * the track position passes 1000 ms, so the first check sees real progress. The first test stops
 * progress by pausing the stream underneath the player. The second sets state fields directly to
 * steer each branch, restoring each one before the next so that only one condition holds per call.
 */
package com.syverel.rbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** CheckTimer_Tick, the watchdog of playback. */
public class WatchdogTest extends AppTestBase {

    rboxapp playing() throws Exception {
        rboxapp app = startApp("D1", "T1");
        // Waiting past 1000 ms makes the first tick see progress rather than a track that has
        // barely started.
        runUntil("a track plays", 20000, () -> app._playing() && app._playingtrack.Position > 1000);
        return app;
    }

    /** A player that stops progressing is reinitialized on the second check and playback starts again. */
    @Test
    public void silentPlayerIsReinitializedAndPlaysAgain() throws Exception {
        rboxapp app = playing();
        app._checktimer_tick();
        assertEquals("progress seen: next check in 30 s", 30000L, app._checktimer.getInterval());

        app._mainplayer._streamplayer.Pause(); // the stream goes silent, the player still says PLAYING
        // The 600 ms pass gives the check a position that has not moved since the last one.
        run(600);
        app._checktimer_tick();
        // First strike: the counter becomes 1, the next check comes sooner at 5 s, and the player
        // is still left alone.
        assertEquals(1, app._noprogresschecks);
        assertEquals(5000L, app._checktimer.getInterval());
        assertTrue(app._mainplayer._isplaying());

        // Second strike: the player is stopped, the state goes back to start and the counter
        // resets, while the watchdog itself stays enabled.
        app._checktimer_tick();
        assertTrue(app._mainplayer._isstopped());
        assertEquals(app._state_start, app._state);
        assertEquals(0, app._noprogresschecks);
        assertTrue(app._checktimer.getEnabled());
        runUntil("playing again", 20000, () -> app._playing() && app._state == app._state_on);
    }

    /** Off, countdown, processing and track-end leave the player alone; a player not PLAYING is reinitialized at the second strike. */
    @Test
    public void checksTakeTheirBranches() throws Exception {
        rboxapp app = playing();

        // In the off state the watchdog disables itself; the state is restored so later calls run
        // again.
        app._state = app._state_off;
        app._checktimer_tick();
        assertFalse(app._checktimer.getEnabled());
        app._state = app._state_on;

        // An active countdown sets the next check to 30 s and does not touch the player.
        app._countdownmillis = 60000;
        app._checktimer_tick();
        assertEquals(30000L, app._checktimer.getInterval());
        app._countdownmillis = 0;

        // While processing, the next check is due in 10 s.
        app._isprocessing = true;
        app._checktimer_tick();
        assertEquals(10000L, app._checktimer.getInterval());
        app._isprocessing = false;

        // With one strike already counted and the position unchanged, this call would otherwise be
        // the second strike. 28000 of 30000 is 2 s from the end, so the call counts as healthy and
        // the counter is cleared.
        app._noprogresschecks = 1;
        app._playingtrack.Duration = 30000;
        app._playingtrack.Position = 28000;
        app._lastplayposition = 28000;
        app._checktimer_tick();
        assertEquals("near the end counts as healthy", 0, app._noprogresschecks);
        assertEquals(30000L, app._checktimer.getInterval());
        assertTrue(app._mainplayer._isplaying());

        // The status says stopped while the player still plays, which starts the separate
        // not-playing counter.
        app._playerstatus = app._status_stopped;
        app._checktimer_tick();
        assertEquals(1, app._notplayingchecks);
        assertEquals(5000L, app._checktimer.getInterval());
        assertTrue(app._mainplayer._isplaying());
        app._checktimer_tick();
        assertEquals(0, app._notplayingchecks);
        assertTrue(app._mainplayer._isstopped());
        assertEquals(app._state_start, app._state);
        // After reinitializing, the next-track timer is armed at 5 s to fetch playback again.
        assertTrue(app._getnexttimer.getEnabled());
        assertEquals(5000L, app._getnexttimer.getInterval());
    }
}
