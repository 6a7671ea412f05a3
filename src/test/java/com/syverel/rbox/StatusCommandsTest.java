/*
 * Sends backend commands to a playing app through status reports and checks how each one is
 * handled. The helper playing() starts the app and waits for the first playing status to reach the
 * backend. command() queues a command in commands.txt, sends a status report at once, and waits
 * until the app's trace buffer shows one more "SendStatus: Command:" line for it. RootCmd is
 * static test state, so noRoot resets it after every test.
 */
package com.syverel.rbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import ice.rootcmd.RootCmd;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class StatusCommandsTest extends AppTestBase {

    @After
    public void noRoot() {
        // Without this reset, root access and recorded commands would carry over into the next
        // test.
        RootCmd.setHaveRoot(false);
        RootCmd.clearRecordedCommands();
    }

    /** The app's trace buffer (its upload is paused by playing()). */
    private String trace(rboxapp app) {
        return String.valueOf(app._tracelogdata.getObject());
    }

    private int count(String text, String part) {
        int n = 0;
        // Moving on by one char also counts matches that overlap: "aaa" holds "aa" twice.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }

    /** Starts the app and lets it play past its first status report. */
    private rboxapp playing() throws Exception {
        rboxapp app = startApp("D1", "T1");
        runUntil("a track plays and the status is reported", 20000,
                () -> app._playing() && received("status.log").contains("status." + app._status_playing));
        // Stopping the trace timer keeps the buffer from being uploaded, so the later trace checks
        // can read all of it.
        run(1200);
        app._tracelogtimer.setEnabled(false);
        return app;
    }

    /** The backend answers the next status report with this command; returns once the app took it. */
    private void command(rboxapp app, String text) throws Exception {
        String taken = "SendStatus: Command: " + text;
        // Counting the earlier occurrences first means the wait below needs a new one, not one
        // left by an earlier identical command.
        int before = count(trace(app), taken);
        writeData("commands.txt", text + "\n");
        app._sendstatus();
        runUntil("the command is taken: " + text, 10000, () -> count(trace(app), taken) > before);
    }

    /** The status timer reports to the backend, whose STOP command stops the player. */
    @Test
    public void statusReportRunsTheServersCommand() throws Exception {
        // Queued before the start, so the very first status report gets STOP.
        writeData("commands.txt", "STOP\n");
        rboxapp app = startApp("D1", "T1");
        runUntil("the server's STOP is run", 20000,
                () -> received("status.log").contains("command sent: STOP") && app._state == app._state_off);
        assertTrue(received("status.log").contains("did=D1 status."));
        // Waits several more seconds to show that the player does not start again by itself.
        run(3000);
        assertEquals(app._state_off, app._state);
        assertFalse(app._playing());
    }

    /** PLAY starts a stopped player at once, and restarts a playing one after stopping it. */
    @Test
    public void playStartsOrRestarts() throws Exception {
        rboxapp app = playing();
        app._stopplayback();
        // The lowercase command is accepted and counts as a manual start.
        command(app, "play");
        assertEquals(app._play_mode_manually, app._playmode);
        runUntil("plays", 20000, () -> app._playing());

        command(app, "PLAY");
        // PLAY on a running player first switches it off, and it restarts later.
        assertEquals(app._state_off, app._state);
        runUntil("plays again after 3 s", 20000, () -> app._state != app._state_off && app._playing());
    }

    /** RESET DATA clears the store but keeps the connection settings and plays again. */
    @Test
    public void resetDataKeepsConnectionAndPlays() throws Exception {
        rboxapp app = playing();
        // Stored under the app's own tag, while the connection settings below use ANDROID_ID.
        app._settingsstore._putencrypted("VolumeMusic", 3, app._storetag);
        command(app, "RESET DATA");
        runUntil("the store is reset", 10000, () -> !app._settingsstore._containskey("VolumeMusic"));
        assertEquals("D1", app._settingsstore._getencrypted("DeviceId", "", ANDROID_ID));
        assertEquals("T1", app._settingsstore._getencrypted("Token", "", ANDROID_ID));
        assertEquals(host, app._settingsstore._getencrypted("Host", "", ANDROID_ID));
        runUntil("plays again", 20000, () -> app._state != app._state_off && app._playing());
    }

    /** CACHE CLEAR empties the music and ads folders and plays again. */
    @Test
    public void cacheClearEmptiesFoldersAndPlays() throws Exception {
        rboxapp app = playing();
        File music = new File(app._cachedir, "2001");
        File ad = new File(app._adsdir, "ad501.wav");
        // Dummy 20000-byte files in the music cache and the ads folder must both be deleted.
        Files.write(music.toPath(), new byte[20000]);
        Files.write(ad.toPath(), new byte[20000]);
        command(app, "CACHE CLEAR");
        runUntil("the cache is cleared", 10000, () -> !music.exists() && !ad.exists());
        assertEquals(0, app._cachesize);
        runUntil("plays again", 20000, () -> app._state != app._state_off && app._playing());
    }

    /** INFO writes the device report into the trace log. */
    @Test
    public void infoIsTraced() throws Exception {
        rboxapp app = playing();
        command(app, "INFO");
        runUntil("the report is traced", 5000, () -> trace(app).contains("Package=com.syverel.rbox"));
        assertTrue(trace(app).contains("Version=" + (int) app._appversion));
        assertTrue(trace(app).contains("Rooted=false"));
    }

    /** Without root UPDATE and REBOOT are only traced; with root UPDATE downloads and installs, REBOOT reboots. */
    @Test
    public void updateAndRebootNeedRoot() throws Exception {
        // The backend will serve this text as the update package.
        writeData("rbox.apk", "new version");
        rboxapp app = playing();
        command(app, "UPDATE");
        command(app, "REBOOT");
        runUntil("both refusals traced", 5000, () -> trace(app).contains("Remote updating is not possible")
                && trace(app).contains("This device cannot be rebooted remotely"));
        // Leaves time for any delayed action to run, to prove that nothing went to root.
        run(3500);
        assertEquals(Collections.emptyList(), RootCmd.getRecordedCommands());
        assertTrue(app._playing());

        // Both the app's flag and RootCmd must allow root, and external storage must be mounted,
        // before UPDATE downloads.
        app._hasroot = true;
        RootCmd.setHaveRoot(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        command(app, "UPDATE");
        String apk = new File(starter._fileprovider._shareddir, "update.apk").getPath();
        runUntil("installed through root", 10000, () -> RootCmd.getRecordedCommands().contains("pm install -r \"" + apk + "\""));
        // The installed file holds exactly the bytes the backend served.
        assertEquals("new version", new String(Files.readAllBytes(new File(apk).toPath())));
        command(app, "REBOOT");
        runUntil("rebooted", 10000, () -> RootCmd.getRecordedCommands().contains("reboot"));
        assertEquals(app._state_off, app._state);
        // The install comes first and the reboot second, with no other root commands.
        assertEquals(Arrays.asList("pm install -r \"" + apk + "\"", "reboot"), RootCmd.getRecordedCommands());
    }
}
