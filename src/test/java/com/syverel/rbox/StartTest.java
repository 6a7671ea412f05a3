/*
 * Checks the starter service on a first and on a repeated start. The first start is checked for
 * what it sets up: the shared directory of the file provider, the removal of a leftover
 * update.apk, the locale and the connection settings. It also brings main to the front and starts
 * playback. A second start must reuse the same rboxapp instance and only start it again if it was
 * stopped.
 */
package com.syverel.rbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

    /** The starter makes the file provider, drops a leftover update.apk, initializes the player, plays, brings main up. */
    @Test
    public void starterInitializesPlayerPlaysAndShowsMain() throws Exception {
        // A leftover update.apk is planted in the shared directory before the start, which must
        // delete it.
        File shared = new File(RuntimeEnvironment.getApplication().getFilesDir(), fileprovider.SHARED_NAME);
        shared.mkdirs();
        File leftover = new File(shared, "update.apk");
        Files.write(leftover.toPath(), new byte[] {1, 2, 3});

        rboxapp app = startApp("D1", "T1");

        // Compares canonical paths so that different spellings of the same directory still match.
        assertEquals(shared.getCanonicalPath(), new File(starter._fileprovider._shareddir).getCanonicalPath());
        assertFalse("leftover update.apk removed", leftover.exists());
        assertTrue(app.IsInitialized());
        assertEquals(Locale.US, Locale.getDefault());
        assertEquals(ANDROID_ID, app._storetag);
        assertEquals(host, app._host);
        assertEquals("D1", app._deviceid);
        assertEquals("T1", app._token);
        // The first activity the start asks for is main.
        Intent front = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(main.class.getName(), front.getComponent().getClassName());
        runUntil("a track plays", 20000, () -> app._playing());
        assertEquals(app._state_on, app._state);
    }

    /** A second start keeps the same player: a running one goes on, a stopped one plays again (AUTO). */
    @Test
    public void secondStartReusesThePlayer() throws Exception {
        rboxapp app = startApp("D1", "T1");
        runUntil("a track plays", 20000, () -> app._playing());

        // Each startCommand uses a new start id, as a real repeated start would.
        Robolectric.buildService(starter.class).create().startCommand(0, 2);
        assertEquals(app._state_on, app._state);
        assertTrue(app._playing());

        app._stopplayback();
        assertEquals(app._state_off, app._state);
        // From the off state, a repeated start plays again instead of leaving the player off.
        Robolectric.buildService(starter.class).create().startCommand(0, 3);
        runUntil("the stopped player plays again", 20000, () -> app._playing());
    }
}
