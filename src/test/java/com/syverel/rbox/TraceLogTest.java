package com.syverel.rbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TraceLogTest extends AppTestBase {

    /** Job 10: TraceLog keeps the newest 1000 lines in the store; with tracing on a tick posts the oldest 100
     *  and drops them, with tracing off it posts nothing. */
    @Test
    public void traceLinesAreKeptAndPostedInHundreds() throws Exception {
        rboxapp app = startApp("D1", "T1");
        runUntil("a track plays", 20000, () -> app._playing());
        app._retrytimer.setEnabled(false); // the TracelogTimer: this test ticks itself
        assertTrue(app._tracelogenabled);
        while (app._adsdownloadlist.getSize() < 150) app._tracelog("Test", "early");
        String first = app._adsdownloadlist.Get(0).toString();
        String hundredth = app._adsdownloadlist.Get(99).toString();
        String next = app._adsdownloadlist.Get(100).toString();
        app._tracelogtimer_tick();
        runUntil("posted", 10000, () -> !app._isnetworkon);
        String posted = received("trace.log");
        assertTrue(posted.contains("did=D1&traceData=\r\n" + first.replace("&", "")));
        assertTrue(posted.contains(hundredth.replace("&", "")));
        assertEquals(100, posted.split(" - R-Box ", -1).length - 1);
        assertEquals(next, app._adsdownloadlist.Get(0).toString());

        int add = 1005 - app._adsdownloadlist.getSize();
        for (int i = 0; i < add; i++) app._tracelog("Test", "line " + i);
        run(300);
        assertEquals(1000, app._adsdownloadlist.getSize());
        assertTrue(app._adsdownloadlist.Get(999).toString().endsWith("Test: line " + (add - 1)));
        java.util.List<?> stored = (java.util.List<?>) app._settingsstore._getencrypted("TraceLogData", null, app._storetag);
        assertEquals(1000, stored.size());
        assertEquals(app._adsdownloadlist.Get(999), stored.get(999));

        app._tracelogenabled = false;
        app._tracelogtimer_tick();
        run(500);
        assertEquals(posted, received("trace.log"));
    }
}
