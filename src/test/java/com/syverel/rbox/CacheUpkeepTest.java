/*
 * Checks cache upkeep on an app started in cache mode with the two-track schedule. Validation
 * rebuilds the cache map when the folder holds a file the map lacks. A newer encoding time makes
 * one file be fetched again while the other stays untouched. Cleaning cuts the folder to 5000
 * files while keeping the scheduled tracks.
 */
package com.syverel.rbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class CacheUpkeepTest extends AppTestBase {

    private rboxapp startCached() throws Exception {
        writeData("schedule.ini", CacheModeTest.schedule());
        rboxapp app = startApp("D2", "T2");
        runUntil("both tracks downloaded", 30000, () -> app._cachemode && app._downloadlist.getSize() == 0
                && app._cachemap.getSize() == 2);
        return app;
    }

    private static int files(String dir) {
        // list() gives null for a missing folder, counted as 0.
        String[] names = new File(dir).list();
        return names == null ? 0 : names.length;
    }

    /** The map follows the folder; a file older than its encoding time is fetched again. */
    @Test
    public void cacheMapFollowsFolderAndOutdatedFileIsReplaced() throws Exception {
        rboxapp app = startCached();
        File music1 = new File(app._cachedir, "1001");
        long downloaded = music1.lastModified();

        // a file the map does not know: validation sees the mismatch and rebuilds the map from the folder
        assertTrue(new File(app._cachedir, "stray").createNewFile());
        // Runs the fast validation; the result arrives asynchronously, hence the wait.
        app._validatecachefastasync();
        runUntil("the map is rebuilt", 5000, () -> app._cachemap.ContainsKey("stray"));
        assertEquals(3, app._cachemap.getSize());
        // The stray file is removed so the schedule step below sees only the two tracks.
        assertTrue(new File(app._cachedir, "stray").delete());

        // the server re-encodes track 1001 after it was cached: the new schedule replaces the file
        Thread.sleep(1500);
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Moving DateTimeLastUpdated makes the schedule read as changed; only entry 1's encoding
        // time moves.
        writeData("schedule.ini", CacheModeTest.schedule()
                .replace("DateTimeLastUpdated=01/01/2024 00:00:00", "DateTimeLastUpdated=" + f.format(new Date()))
                .replace("EncodingDateTime1=01/01/2024 00:00:00", "EncodingDateTime1=" + f.format(new Date())));
        long untouched = new File(app._cachedir, "1002").lastModified();
        // Fetches the schedule now instead of at the timer's interval.
        app._scheduletimer_tick();
        runUntil("track 1001 downloaded again", 20000, () -> music1.lastModified() > downloaded
                && app._downloadlist.getSize() == 0 && app._cachemap.ContainsKey("1001"));
        assertEquals(untouched, new File(app._cachedir, "1002").lastModified());
    }

    /** CacheCleaning, started by CreateDownloadList when a schedule is applied: above 5000 tracks, unscheduled
     *  tracks go until 5000 are left. */
    @Test
    public void cleaningTrimsUnscheduledTracksAbove5000() throws Exception {
        rboxapp app = startCached();
        // Skipped, not failed, on a device with under 1000 MB free.
        assumeTrue("needs 1000 MB free", app._getfreespacemb() >= 1000);
        // 5003 extra files plus 1001 and 1002 make 5005, five above the limit.
        for (int i = 0; i < 5003; i++) assertTrue(new File(app._cachedir, "x" + i).createNewFile());
        app._scheduletimer_tick(); // the next schedule, without waiting for the next sync
        runUntil("cleaned", 20000, () -> files(app._cachedir) == 5000);
        assertEquals(5000, app._cachemap.getSize());
        assertEquals(5000, app._cachesize);
        // Both scheduled tracks remain, so the five removed files are among the x files.
        assertTrue(new File(app._cachedir, "1001").exists());
        assertTrue(new File(app._cachedir, "1002").exists());
    }
}
