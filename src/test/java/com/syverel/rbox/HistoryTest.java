/*
 * Checks play history upload. A played track adds an entry to the first list. Timer ticks move
 * blocks of at most ten into the second list and post them, and the backend writes what it
 * accepted to received/history.log. A refused block waits in the second list for a later tick, and
 * a block with an entry older than 31 days is dropped unsent.
 */
package com.syverel.rbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HistoryTest extends AppTestBase {

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty parts, so parts minus one counts every occurrence, even
        // one at the end; quoting makes the text literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** A played track adds an entry; the PlayHistoryTimer's ticks post blocks of at most ten, keep a block
     *  the server refused, and drop a block older than 31 days unsent. */
    @Test
    public void playedTracksArePostedInBlocksOfTen() throws Exception {
        rboxapp app = startApp("D1", "T1");
        runUntil("a track plays", 20000, () -> app._playing());
        assertEquals(1, app._historylist1.getSize());
        String entry = app._historylist1.Get(0).toString();
        assertTrue(entry, entry.contains("ID=1001") && entry.contains("PlaylistID=11") && entry.contains("Streaming=true"));

        // With the first track, 12 entries: one block of ten and one of two.
        for (int i = 0; i < 11; i++) app._addhistoryentry(app._play_type_music, 2000 + i, 11, 30000, "");
        app._playhistorytimer.setInterval(300); // the PlayHistoryTimer ticks sooner than every 10 s
        runUntil("both blocks posted", 10000, () -> app._historylist1.getSize() == 0 && app._historylist2.getSize() == 0
                && !app._isprocessing);
        String posted = received("history.log");
        // Splitting on "NumberOfEvents=" gives a leading part plus one per block, so three parts
        // means two posts.
        String[] blocks = posted.split("NumberOfEvents=");
        assertTrue(posted, blocks.length == 3 && blocks[1].startsWith("10") && blocks[1].contains("[EVENT_10]")
                && blocks[1].contains("ID=1001") && blocks[2].startsWith("2"));
        assertEquals(12, count(posted, "PlayType="));

        // refused: the block stays for a later tick
        String devices = readData("devices.ini");
        // A different token in the device list makes the server refuse the posts.
        writeData("devices.ini", devices.replace("Token=T1", "Token=other"));
        app._addhistoryentry(app._play_type_music, 3000, 11, 30000, "");
        runUntil("refused", 10000, () -> app._historylist1.getSize() == 0 && app._historylist2.getSize() == 1
                && !app._isprocessing);
        writeData("devices.ini", devices);
        runUntil("kept block posted", 10000, () -> app._historylist2.getSize() == 0 && !app._isprocessing);
        assertEquals(13, count(received("history.log"), "PlayType="));

        // an entry played 40 days ago: its block is dropped, nothing is posted
        long now = app._clientdatetime;
        // The clock is set 40 days back only while the entry is added, so only that entry carries
        // the old time.
        app._clientdatetime = now - 40L * 24 * 3600 * 1000;
        app._addhistoryentry(app._play_type_music, 4000, 11, 30000, "");
        app._clientdatetime = now;
        runUntil("dropped", 10000, () -> app._historylist1.getSize() == 0 && app._historylist2.getSize() == 0
                && !app._isprocessing);
        assertFalse(received("history.log").contains("ID=4000"));
    }
}
