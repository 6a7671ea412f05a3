/*
 * Checks cache mode. The backend's play answer puts the app into cache mode, the schedule is kept
 * encrypted and tracks are downloaded encrypted into the cache folder. Next tracks follow the
 * schedule's play index, wrapping, and play from decrypted copies. A missing cached file leads to
 * another cached track, and a copy the media player cannot open leaves the player stopped with its
 * own error. schedule() builds the one-event, two-track schedule that AdsTest and CacheUpkeepTest
 * also use, and playNextFromSchedule makes the app pick and start its next track.
 */
package com.syverel.rbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.object.B4XEncryption;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class CacheModeTest extends AppTestBase {

    /** One event over the whole day (UTC), so the current event is always EVENT_1. */
    static String schedule() {
        // Start 00:00:00 with 1440 minutes covers the whole day.
        StringBuilder s = new StringBuilder("[SCHEDULE]\nID=7\nNumberOfEvents=1\nDateTimeLastUpdated=01/01/2024 00:00:00\n"
                + "[EVENT_1]\nStartTime=00:00:00\nLength=1440\nStatus=Play\nVolumeMusic=7\nVolumeAds=8\nNumberOfEntries=2\n");
        for (int i = 1; i <= 2; i++) {
            // Entry i gets catalog ID 100i (1001, 1002), title "Tone i" and uid track100i in
            // playlist 11; the assertions compare the cached file 100i with media/track100i.wav.
            s.append("PlaylistID").append(i).append("=11\nCatalogID").append(i).append("=100").append(i)
                    .append("\nTitle").append(i).append("=Tone ").append(i).append("\nLength").append(i).append("=30\nGain")
                    .append(i).append("=-3\nPid").append(i).append("=11\nUid").append(i).append("=track100").append(i)
                    .append("\nEncodingDateTime").append(i).append("=01/01/2024 00:00:00\n");
        }
        return s.toString();
    }

    /** Stops the players and lets the app choose and play the next track itself. */
    static void playNextFromSchedule(AppTestBase t, rboxapp app) throws Exception {
        // The main player is stopped and the ad flag cleared, so no ad counts as in progress when
        // the next track is chosen.
        app._mainplayer._stop();
        app._isadplaying = false;
        app._getnexttrack();
        t.runUntil("the chosen track plays", 10000, () -> app._mainplayer._isplaying());
    }

    /** [SAF] answer -> cache mode; schedule fetched, stored encrypted, applied; files downloaded encrypted;
     *  next tracks follow the schedule (play index kept, wrapping) from the decrypted copy; offline a cached one.
     *  The answer has no ClientDateTime: the client clock stays. */
    @Test
    public void safAnswerCachesScheduleAndTracksAndPlaysThem() throws Exception {
        writeData("schedule.ini", schedule());
        // The play answer is edited in the copied data folder only.
        writeData("play-cache.ini", readData("play-cache.ini").replace("ClientDateTime={now}\n", ""));
        rboxapp app = startApp("D2", "T2");
        // Also waits for a nonzero stored play index for schedule 7, event 1, which gives the loop
        // below its starting point.
        runUntil("both tracks downloaded", 30000, () -> app._cachemode && app._downloadlist.getSize() == 0
                && app._cachemap.getSize() == 2 && app._getplayindex(7, 1) > 0);
        assertTrue(app._cachemode);
        assertEquals(app._state_on, app._state);
        assertEquals("7", app._scheduleini._getvalue("SCHEDULE", "ID", ""));
        // the download list is complete, music included, before CreateDownloadList reports its time
        String trace = received("trace.log") + app._tracelogdata.getObject();
        // Uploaded trace comes first, then the unsent buffer; the >= 0 check makes sure the first
        // line was logged at all before the order is compared.
        assertTrue(trace.indexOf("GetTracksFromEvent: Done") >= 0
                && trace.indexOf("GetTracksFromEvent: Done") < trace.indexOf("CreateDownloadList: Total time"));
        // stored encrypted: the raw row is not the text, the pass key gives it back
        byte[] raw = (byte[]) app._settingsstore._getobject("Schedule");
        // ISO-8859-1 maps each byte to one char, so the raw bytes can be searched for the plain
        // section header.
        assertFalse(new String(raw, StandardCharsets.ISO_8859_1).contains("[SCHEDULE]"));
        assertTrue(((String) app._settingsstore._getencrypted("Schedule", "", app._storetag)).contains("Uid2=track1002"));
        // each file in Music is the media file encrypted with the store key
        for (int i = 1; i <= 2; i++) {
            byte[] plain = Files.readAllBytes(data.resolve("media/track100" + i + ".wav"));
            byte[] cached = Files.readAllBytes(Paths.get(app._cachedir, "100" + i));
            assertFalse(java.util.Arrays.equals(plain, cached));
            assertArrayEquals(plain, new B4XEncryption().Decrypt(cached, app._storetag));
        }

        // the next two tracks follow the schedule from the stored index and wrap around
        for (int n = 0; n < 2; n++) {
            // index % 2 + 1 steps through two entries and wraps: 1 gives 2, 2 gives 1.
            int expected = app._getplayindex(7, 1) % 2 + 1;
            playNextFromSchedule(this, app);
            rboxapp._trackdata d = app._mainplayer._getdata();
            assertEquals(expected, d.PlayIndex);
            assertEquals(1000 + expected, d.CatalogID);
            // The stored index follows each play.
            assertEquals(expected, app._getplayindex(7, 1));
            // played from the decrypted copy
            assertArrayEquals(Files.readAllBytes(data.resolve("media/track100" + expected + ".wav")),
                    Files.readAllBytes(Paths.get(d.TempDir, d.TempFileName)));
        }

        // offline, the scheduled track's file is gone: a cached track of the event is played instead
        int next = app._getplayindex(7, 1) % 2 + 1;
        Files.delete(Paths.get(app._cachedir, "100" + next));
        // Setting _connected to true puts the app in the state it takes when the server cannot be
        // reached, so it chooses from the cache.
        app._connected = true;
        playNextFromSchedule(this, app);
        // With two entries the other index is 3 - next: next 2 leaves entry 1, catalog ID 1001.
        assertEquals(1000 + (3 - next), app._mainplayer._getdata().CatalogID);

        // a decrypted copy the media framework cannot open: the player stops at once, the error is its own
        ShadowMediaPlayer.addException(DataSource.toDataSource(Paths.get(Common.File.getDirInternalCache(), ANDROID_ID + "1")
                .toString()), new IOException("unsupported"));
        // The exception registered above is tied to the path made from the device ID and "1" in
        // the internal cache folder, so preparing that copy fails with "unsupported".
        app._mainplayer._stop();
        app._isadplaying = false;
        app._getnexttrack();
        // Waits on the player's own error flag; its message ends with the exception text and the
        // player is stopped, not left preparing.
        runUntil("the load fails", 5000, () -> app._mainplayer._haserror());
        assertTrue(app._mainplayer._getlasterror().endsWith("unsupported"));
        assertTrue(app._mainplayer._isstopped());
    }
}
