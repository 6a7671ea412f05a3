/*
 * Checks streaming playback end to end with Robolectric's ShadowMediaPlayer in place of the media
 * framework. Each test shapes the backend's answers through the data files and the shadow's static
 * hooks before startApp. These hooks set which sources fail, how long media lasts and which
 * shadows are collected. The tests then wait for player state through the app's main, active and
 * iad players.
 */
package com.syverel.rbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class StreamingTest extends AppTestBase {

    /** A [PLAYLIST] answer is applied and its track is streamed, played and recorded. Answers without
     *  ClientDateTime keep the client clock; one without SleepTime keeps the running countdown. */
    @Test
    public void playlistAnswerIsStreamedAndPlayed() throws Exception {
        // Without ClientDateTime the app keeps its own clock.
        String answer = readData("play-streaming.ini").replace("ClientDateTime={now}\n", "");
        // SleepTime=3 starts a countdown first.
        writeData("play-streaming.ini", answer.replace("SleepTime=0", "SleepTime=3"));
        rboxapp app = startApp("D1", "T1");
        runUntil("the countdown runs", 10000, () -> app._countdownmillis > 0);
        // This answer drops SleepTime entirely, so the running countdown is kept and not reset.
        writeData("play-streaming.ini", answer.replace("SleepTime=0\n", ""));
        app._getnexttimer_tick(); // the next answer without waiting 5 minutes
        runUntil("a track plays", 20000, () -> app._playing());
        assertFalse(app._cachemode);
        assertEquals(app._state_on, app._state);
        assertEquals(2, app._channels);
        assertEquals(1001, app._getactiveplayer()._getdata().CatalogID);
        // The stream URL carries the device id and token at its end.
        assertTrue(app._getactiveplayer()._getdata().Url.endsWith("/filetype.2/did.D1/tok.T1"));
        assertEquals(1, app._historylist1.getSize());
    }

    /** A stream the media framework cannot open stops its player at once, and the error is its own. */
    @Test
    public void unopenableStreamStopsItsPlayer() throws Exception {
        // The exception is registered for the exact URL of the first track, so opening that source
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://" + host + "/rsc/module/syverel/play/get/authTrack.cfm"
                + "/playlistTrack_iid.11/uuid.track1001/filetype.2/did.D1/tok.T1"), new IOException("unsupported"));
        rboxapp app = startApp("D1", "T1");
        runUntil("the load fails", 20000, () -> app._mainplayer._haserror());
        assertTrue(app._mainplayer._getlasterror().endsWith("unsupported"));
        assertTrue(app._mainplayer._isstopped());
    }

    /** At the end of the streamed track the next one is asked for and played; the fade-out of the
     *  ended track leaves it, loaded into the same player, playing at its volume. */
    @Test
    public void endOfTrackAsksForTheNextOne() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each player's shadow as it is created, so the player that ends up holding the
        // next track can be found.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // An array so the provider lambda can read a duration changed later; 4000 ms makes the
        // first track end quickly.
        int[] duration = {4000};
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(duration[0], 50));
        rboxapp app = startApp("D1", "T1");
        runUntil("a track plays", 20000, () -> app._playing());
        // The next track lasts 30 s, so it is still playing when checked.
        duration[0] = 30000;
        writeData("play-streaming.ini", readData("play-streaming.ini").replace("1001", "1002"));
        runUntil("the next track plays", 20000,
                () -> app._playing() && app._getactiveplayer()._getdata().CatalogID == 1002);
        assertEquals(app._state_on, app._state);
        // Leaves time for the fade-out of the ended track to finish.
        run(2500);
        DataSource next = DataSource.toDataSource(app._mainplayer._getdata().Url);
        // reduce keeps the last match, which is the most recent player holding that source.
        ShadowMediaPlayer shadow = players.stream().filter(p -> next.equals(p.getDataSource())).reduce((a, b) -> b).get();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        // Volume counts 0 to 100 in the track data, while the shadow uses 0 to 1, so 50 would give
        // 0.5.
        assertEquals(app._mainplayer._getdata().Volume / 100f, shadow.getLeftVolume(), 0.001f);
    }

    /** Streaming mode fetches the interrupting ads; after one ends, streaming goes on with the next track. */
    @Test
    public void streamingGoesOnAfterAnInterruptingAd() throws Exception {
        // Every source lasts 3 s, so both the ad and the music end quickly.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 50));
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
        hm.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // The two ad times are moved to one and two minutes from now, formatted as HH:mm in UTC.
        writeData("ads.ini", readData("ads.ini").replace("Time1=10:30", "Time1=" + hm.format(new Date(now + 60000)))
                .replace("Time2=16:30", "Time2=" + hm.format(new Date(now + 120000))));
        rboxapp app = startApp("D1", "T1");
        runUntil("a track plays", 20000, () -> app._mainplayer._isplaying());
        app._adtimer.setInterval(500); // the AdsTimer fetches the iads sooner than in 10 s
        runUntil("the iads are fetched", 10000, () -> app._adsini._hasentries());
        // Moves the client clock to second 45 of its current minute, so 10:31:12.345 becomes
        // 10:31:45.000.
        app._clientdatetime = app._clientdatetime - app._clientdatetime % 60000 + 45000; // second 45: ads are scanned
        runUntil("the iad plays", 10000, () -> app._iadplayer._isplaying());
        assertEquals(502, app._iadplayer._getdata().CatalogID);
        writeData("play-streaming.ini", readData("play-streaming.ini").replace("1001", "1002"));
        runUntil("music plays again", 20000,
                () -> app._mainplayer._isplaying() && app._mainplayer._getdata().CatalogID == 1002);
    }
}
