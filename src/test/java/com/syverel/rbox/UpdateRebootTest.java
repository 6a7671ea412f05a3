/*
 * Tests the update path. downloaded() serves an APK body, starts the app with root on or off and
 * waits for _updatestate to leave none. Each test then checks the outcome of one situation: a
 * finished download, a missing server file, the root branch finding no file, and the installer
 * intent without root. Commands recorded by RootCmd are compared after _update, and noRoot clears
 * them and the root flag after every test so neither leaks into the next one.
 */
package com.syverel.rbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import ice.rootcmd.RootCmd;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class UpdateRebootTest extends AppTestBase {
    /**
     * The body need not be a real package: the tests only compare its bytes and its length, 19
     * characters of ASCII.
     */
    static final String APK = "PK new rbox version";

    @After
    public void noRoot() {
        // RootCmd holds this state statically, so it must be reset here or a later test would
        // start with root or with stale commands.
        RootCmd.setHaveRoot(false);
        RootCmd.clearRecordedCommands();
    }

    private File updateFile() {
        // This is the same shared folder that the content URI's "shared" segment maps to in
        // updateWithoutRootStartsInstaller.
        return new File(starter._fileprovider._shareddir, "update.apk");
    }

    /** Starts the app (root as given), lets it play and downloads the update. */
    private rboxapp downloaded(boolean root) throws Exception {
        RootCmd.setHaveRoot(root);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The APK must be in the served data before the app starts, so that _getupdate finds it.
        writeData("rbox.apk", APK);
        rboxapp app = startApp("D1", "T1");
        runUntil("a track plays", 20000, () -> app._playing());
        app._getupdate();
        // The wait ends on any state other than none, including an error; each caller asserts
        // which state it expects.
        runUntil("the update is downloaded", 10000, () -> app._updatestate != app._update_none);
        return app;
    }

    /** GetUpdate downloads rbox.apk into the shared folder and waits for the update. */
    @Test
    public void getUpdateDownloadsIntoSharedFolder() throws Exception {
        rboxapp app = downloaded(false);
        assertEquals(app._update_downloaded, app._updatestate);
        assertEquals("Waiting for update...", app._statusmessage);
        assertEquals(APK, new String(Files.readAllBytes(updateFile().toPath()), StandardCharsets.UTF_8));
        // Playback must continue while the update waits.
        assertTrue(app._playing());
    }

    /** No update on the server: the state is an error and no file is left. */
    @Test
    public void getUpdateWithoutApkIsAnError() throws Exception {
        rboxapp app = startApp("D1", "T1");
        runUntil("a track plays", 20000, () -> app._playing());
        // No rbox.apk is written in this test, so the download has nothing to fetch.
        app._getupdate();
        runUntil("the download failed", 10000, () -> app._updatestate == app._update_error);
        assertEquals("Update error #8", app._statusmessage);
        assertFalse(updateFile().exists());
    }

    /** With root, a downloaded file gone missing is an error that drops root. */
    @Test
    public void updateWithRootMissingFileDropsRoot() throws Exception {
        rboxapp app = downloaded(true);
        // The assertion proves the file existed before it is removed, so the missing-file branch
        // is reached for that reason alone.
        assertTrue(updateFile().delete());
        app._update();
        // No command was recorded, so the root branch stops before issuing any.
        assertEquals(Collections.emptyList(), RootCmd.getRecordedCommands());
        assertEquals("Update Error #2", app._statusmessage);
        assertFalse(app._hasroot);
    }

    /** Without root the installer is started with the file provider's content URI, readable by it. */
    @Test
    public void updateWithoutRootStartsInstaller() throws Exception {
        rboxapp app = downloaded(false);
        // This drains activities started earlier, so the next one read can only come from _update.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        app._update();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        Uri uri = install.getData();
        assertEquals(Uri.parse("content://com.syverel.rbox.provider/shared/update.apk"), uri);
        // Without the read grant, the installer could not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The size the provider reports must equal the bytes served, which here is 19.
            assertEquals(APK.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The non-root path must never use root commands.
        assertEquals(Collections.emptyList(), RootCmd.getRecordedCommands());
    }
}
