/*
 * Drives the running app through a whole ads cycle. It writes an ads list to the backend data
 * folder and fires the ads timer by hand, then waits for the files to arrive encrypted in the ads
 * folder. It then moves the app clock to second 45 twice: first a plain ad waits for the music
 * track to end, then an interrupting ad cuts in at once. The listed times come from the same clock
 * the app uses (device time plus its delta), so the ads fall due whatever the real time is.
 */
package com.syverel.rbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import anywheresoftware.b4a.object.B4XEncryption;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class AdsTest extends AppTestBase {

    /** A MainTimer_Tick that finds second 45 of the app clock (ScanAds, then the ad queue head). */
    private void tickAtSecond45(rboxapp app) throws Exception {
        // Rounds the app clock down to its minute and adds 45 s: 125300 becomes 120000 + 45000 =
        // 165000, second 45 of the same minute.
        app._clientdatetime = app._clientdatetime - app._clientdatetime % 60000 + 45000;
        app._maintimer_tick();
    }

    /** Ads schedule fetched, stored, applied; files to Ads, unlisted deleted; a due ad plays between tracks
     *  on the ad player, a due interrupting ad at once on the iad player. */
    @Test
    public void adsScheduleIsCachedAndDueAdsPlay() throws Exception {
        writeData("schedule.ini", CacheModeTest.schedule());
        rboxapp app = startApp("D2", "T2");
        runUntil("music plays", 30000, () -> app._cachemode && app._mainplayer._isplaying());

        // both ads due in the coming minute of app time (two minutes listed against a minute change)
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
        hm.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Formatting now + 1 min and now + 2 min in UTC gives two HH:mm values; at least one still
        // falls in the coming minute even if a minute boundary passes before the tick.
        long now = System.currentTimeMillis() + app._deltadatetime;
        String times = "NumberOfTimes=2\nTime1=" + hm.format(new Date(now + 60000)) + "\nTime2=" + hm.format(new Date(now + 120000)) + "\n";
        writeData("ads.ini", "[ADS]\nNumberOfAds=2\n"
                + "[AD_1]\nID=501\nTitle=Ad one\nFile=/rsc/ads/get/ad501.wav\nLength=30\nGain=-3\nInterruptor=0\n" + times
                + "[AD_2]\nID=502\nTitle=Announcement\nFile=/rsc/ads/get/iad502.wav\nLength=30\nGain=-3\nInterruptor=1\n" + times);
        // A file named by an ID the ads list does not contain, so applying the list must remove
        // it.
        assertTrue(new File(app._adsdir, "999").createNewFile());

        // Starts the ads fetch now instead of waiting for the timer's interval.
        app._adstimer_tick();
        runUntil("ads downloaded", 20000, () -> new File(app._adsdir, "501").exists() && new File(app._adsdir, "502").exists()
                && app._downloadlist.getSize() == 0);
        assertFalse("an unlisted ad file is deleted", new File(app._adsdir, "999").exists());
        assertEquals("502", app._adsini._getvalue("AD_2", "ID", ""));
        assertTrue(((String) app._settingsstore._getencrypted("Ads", "", app._storetag)).contains("iad502.wav"));
        // The stored ad is the served media encrypted with the store tag, so decrypting with that
        // tag must give back the served bytes.
        assertArrayEquals(Files.readAllBytes(data.resolve("media/ad501.wav")),
                new B4XEncryption().Decrypt(Files.readAllBytes(Paths.get(app._adsdir, "501")), app._storetag));

        // second 45: both queued; the plain ad waits for the music track to end
        tickAtSecond45(app);
        assertEquals(2, app._adqueue.getSize());
        assertEquals(app._play_type_ad, ((rboxapp._trackdata) app._adqueue.Get(0)).PlayType);
        // Half a second of looping shows that the queued plain ad does not cut the music.
        run(500);
        assertTrue(app._mainplayer._isplaying());
        // Ending the track by hand lets the app take the queue head, the plain ad, between tracks.
        app._mainplayer._stop();
        runUntil("the ad plays on the ad player", 10000, () -> app._adplayer._isplaying());
        assertEquals(501, app._playingtrack.CatalogID);
        assertTrue(app._historylist1.Get(app._historylist1.getSize() - 1).toString().startsWith("PlayType=" + app._play_type_ad));

        // next second 45: the interrupting ad at the head plays at once and stops the ad on air
        tickAtSecond45(app);
        // The plain ad has left the queue, so this tick finds the interrupting ad at the head.
        runUntil("the iad plays on the iad player", 10000, () -> app._iadplayer._isplaying());
        assertFalse(app._adplayer._isplaying());
        assertEquals(502, app._playingtrack.CatalogID);
        assertEquals(app._play_type_iad, app._playingtrack.PlayType);
    }
}
