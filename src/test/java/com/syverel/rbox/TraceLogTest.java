/*
 * Drives the trace log end to end with short tracks, so play answers keep arriving while the test
 * runs. It first fills the log past 150 lines and speeds up the TracelogTimer. It then reads the
 * posts recorded under trace.log and checks how they were split and in what order. Next it edits
 * the served play data to turn tracing off and fills the log past its cap. Finally it compares the
 * log with the encrypted stored copy and confirms that nothing more is posted.
 */
package com.syverel.rbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class TraceLogTest extends AppTestBase {

    /** TraceLog keeps the newest 1000 lines in the store; the play answer switches tracing on and off;
     *  while on, each tick of the TracelogTimer posts the oldest 100 lines and drops them; while off it posts nothing. */
    @Test
    public void traceLinesAreKeptAndPostedInHundreds() throws Exception {
        // short tracks: each track's end brings a new play answer
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 50));
        rboxapp app = startApp("D1", "T1");
        runUntil("a track plays", 20000, () -> app._playing());
        // Everything below needs tracing already on; without it no post would ever reach
        // trace.log.
        assertTrue(app._tracelogenabled);

        while (app._tracelogdata.getSize() < 150) app._tracelog("Test", "early");
        // These lines are captured before posting speeds up: Get(0) and Get(99) bound the first
        // post, and Get(100) opens the second.
        String first = app._tracelogdata.Get(0).toString();
        String hundredth = app._tracelogdata.Get(99).toString();
        String next = app._tracelogdata.Get(100).toString();
        app._tracelogtimer.setInterval(1000); // the TracelogTimer ticks sooner than every 10 s
        // Every post body begins with this prefix. After the split, element 0 holds whatever came
        // before the first body, so posts[1] is the first post, and a length above 2 means at
        // least two posts.
        String sep = "did=D1&traceData=\r\n";
        runUntil("two posts", 20000, () -> received("trace.log").split(sep).length > 2);
        String[] posts = received("trace.log").split(sep);
        // The stored lines are compared with '&' removed because the posted text carries none.
        assertTrue(posts[1].startsWith(first.replace("&", "")) && posts[1].contains(hundredth.replace("&", "")));
        // This counts the " - R-Box " markers. The limit -1 keeps trailing empty parts, so 100
        // markers give 101 parts even when a marker ends the text.
        assertEquals(100, posts[1].split(" - R-Box ", -1).length - 1);
        assertTrue(posts[2].startsWith(next.replace("&", "")));

        // The edited file is served with the next play answer; the 4 s tracks make that come soon.
        writeData("play-streaming.ini", readData("play-streaming.ini").replace("TraceLog=1", "TraceLog=0"));
        // The test also waits for _tracelogsending to be false, so no post still in flight can
        // change trace.log after the snapshot.
        runUntil("tracing off", 20000, () -> !app._tracelogenabled && !app._tracelogsending);
        String posted = received("trace.log");
        int add = 1005 - app._tracelogdata.getSize();
        for (int i = 0; i < add; i++) app._tracelog("Test", "line " + i);
        assertEquals(1000, app._tracelogdata.getSize());
        // The five oldest lines were dropped, so the newest added line sits at index 999.
        assertTrue(app._tracelogdata.Get(999).toString().endsWith("Test: line " + (add - 1)));
        run(300);
        // The stored copy is read with the app's own store tag and must match the in-memory list
        // in both size and last line.
        java.util.List<?> stored = (java.util.List<?>) app._settingsstore._getencrypted("TraceLogData", null, app._storetag);
        assertEquals(1000, stored.size());
        assertEquals(app._tracelogdata.Get(999), stored.get(999));
        // With the 1000 ms interval, 4 s spans about four ticks; with tracing off, none of them
        // may add to trace.log.
        run(4000);
        assertEquals(posted, received("trace.log"));
    }
}
