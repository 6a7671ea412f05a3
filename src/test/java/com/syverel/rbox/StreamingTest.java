package com.syverel.rbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class StreamingTest extends AppTestBase {

    /** Job 4: a [PLAYLIST] answer is applied and its track is streamed, played and recorded. */
    @Test
    public void playlistAnswerIsStreamedAndPlayed() throws Exception {
        rboxapp app = startApp("D1", "T1");
        runUntil("a track plays", 20000, () -> app._playing());
        assertFalse(app._cachemode);
        assertEquals(app._state_on, app._state);
        assertEquals(2, app._channels);
        assertEquals(1001, app._getactiveplayer()._getdata().CatalogID);
        assertTrue(app._getactiveplayer()._getdata().Url.endsWith("/filetype.2/did.D1/tok.T1"));
        assertEquals(1, app._historylist1.getSize());
    }

    /** Job 4: at the end of the streamed track the next one is asked for and played. */
    @Test
    public void endOfTrackAsksForTheNextOne() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 50));
        rboxapp app = startApp("D1", "T1");
        runUntil("a track plays", 20000, () -> app._playing());
        writeData("play-streaming.ini", readData("play-streaming.ini").replace("1001", "1002"));
        runUntil("the next track plays", 20000,
                () -> app._playing() && app._getactiveplayer()._getdata().CatalogID == 1002);
        assertEquals(app._state_on, app._state);
    }

    /** Job 4 with job 7: after an interrupting ad ends, streaming goes on with the next track. */
    @Test
    public void streamingGoesOnAfterAnInterruptingAd() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 50));
        rboxapp app = startApp("D1", "T1");
        runUntil("a track plays", 20000, () -> app._mainplayer._isplaying());
        rboxapp._trackdata iad = new rboxapp._trackdata();
        iad.Initialize();
        iad.CatalogID = 502;
        iad.PlayType = app._play_type_iad;
        iad.Url = "https://" + host + "/rsc/ads/get/iad502.wav";
        app._adqueue.Add(iad);
        app._clientdatetime = app._clientdatetime - app._clientdatetime % 60000 + 45000;
        app._maintimer_tick();
        runUntil("the iad plays", 10000, () -> app._iadplayer._isplaying());
        writeData("play-streaming.ini", readData("play-streaming.ini").replace("1001", "1002"));
        runUntil("music plays again", 20000,
                () -> app._mainplayer._isplaying() && app._mainplayer._getdata().CatalogID == 1002);
    }
}
