package com.syverel.rbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HistoryTest extends AppTestBase {

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** Job 9: a played track adds an entry; SendHistory posts blocks of at most ten, keeps a block the server
     *  refused, and drops a block older than 31 days unsent. */
    @Test
    public void playedTracksArePostedInBlocksOfTen() throws Exception {
        rboxapp app = startApp("D1", "T1");
        runUntil("a track plays", 20000, () -> app._playing());
        app._adstimer.setEnabled(false); // the PlayHistoryTimer: this test sends itself
        assertEquals(1, app._historylist1.getSize());
        String entry = app._historylist1.Get(0).toString();
        assertTrue(entry, entry.contains("ID=1001") && entry.contains("PlaylistID=11") && entry.contains("Streaming=true"));

        for (int i = 0; i < 11; i++) app._addhistoryentry(app._play_type_music, 2000 + i, 11, 30000, "");
        app._sendhistory();
        runUntil("first block posted", 10000, () -> !app._isprocessing && app._historylist2.getSize() == 0);
        String posted = received("history.log");
        assertTrue(posted, posted.contains("NumberOfEvents=10") && posted.contains("[EVENT_10]") && posted.contains("ID=1001"));
        assertEquals(10, count(posted, "PlayType="));
        assertEquals(2, app._historylist1.getSize());

        // refused: the block stays for a later call
        String devices = readData("devices.ini");
        writeData("devices.ini", devices.replace("Token=T1", "Token=other"));
        app._sendhistory();
        runUntil("refused", 10000, () -> !app._isprocessing);
        assertEquals(1, app._historylist2.getSize());
        assertEquals(0, app._historylist1.getSize());
        writeData("devices.ini", devices);
        app._sendhistory();
        runUntil("kept block posted", 10000, () -> !app._isprocessing && app._historylist2.getSize() == 0);
        posted = received("history.log");
        assertEquals(12, count(posted, "PlayType="));
        assertTrue(posted.contains("NumberOfEvents=2"));

        // an entry played 40 days ago: its block is dropped, nothing is posted
        long now = app._clientdatetime;
        app._clientdatetime = now - 40L * 24 * 3600 * 1000;
        app._addhistoryentry(app._play_type_music, 3000, 11, 30000, "");
        app._clientdatetime = now;
        app._sendhistory();
        run(1000);
        assertFalse(app._isprocessing);
        assertEquals(0, app._historylist2.getSize());
        assertFalse(received("history.log").contains("ID=3000"));
    }
}
