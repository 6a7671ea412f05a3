/*
 * Drives the app's screens through Robolectric: the main activity, the options activity and the
 * starter service's task-removed handling. Each test starts the app and waits until state is
 * reached through the base class's runUntil and run. It then reads the static labels and edit
 * fields that the activities expose, and clicks them. Starts and stops of activities and services
 * are read from the Robolectric application shadow. These are queues, so the helpers consume
 * entries in order and earlier entries can hide later ones.
 */
package com.syverel.rbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ScreensTest extends AppTestBase {
    /**
     * The control label shows PLAY while the player is off and STOP while it plays, as the
     * assertions below check.
     */
    static final String PLAY = String.valueOf((char) 0x25b6);
    static final String STOP = String.valueOf((char) 0x25a0);

    private Application application() {
        return RuntimeEnvironment.getApplication();
    }

    private String text(anywheresoftware.b4a.objects.ViewWrapper<?> label) {
        return ((TextView) label.getObject()).getText().toString();
    }

    /** The next started activity of class cls, skipping others (main is asked to the front more than once). */
    private Intent nextStarted(Class<?> cls) {
        // Takes entries off the started-activity queue until one matches, so the non-matching
        // entries it passes are lost to later checks; it returns null once the queue is empty.
        Intent i;
        while ((i = shadowOf(application()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    /** The next stopped service is the helper. */
    private void assertHelperStopped() {
        // Only the next stopped service is examined, so a stop of another service queued first
        // would fail this check.
        Intent stopped = shadowOf(application()).getNextStoppedService();
        assertNotNull("helper stopped", stopped);
        assertEquals(helper.class.getName(), stopped.getComponent().getClassName());
    }

    /** The main screen shows the player's state (no countdown once it has ended) and follows Playing / Stopped;
     *  its control stops and starts, and the server's STOP reaches it too. */
    @Test
    public void mainScreenFollowsPlayerAndControlStopsAndStarts() throws Exception {
        String answer = readData("play-streaming.ini");
        // SleepTime=2 makes the first answer a countdown, so the screen can be checked while it
        // runs.
        writeData("play-streaming.ini", answer.replace("SleepTime=0", "SleepTime=2"));
        rboxapp app = startApp("D1", "T1");
        ActivityController<main> screen = Robolectric.buildActivity(main.class).setup();
        runUntil("the countdown is shown", 10000, () -> text(main._labelmessage).startsWith("Countdown"));
        // The original answer is restored, so the next request plays a track.
        writeData("play-streaming.ini", answer);
        runUntil("a track plays", 20000, () -> app._playing());
        // Gives the label time to refresh after the countdown ends.
        run(600);
        assertFalse(text(main._labelmessage).startsWith("Countdown"));
        assertEquals(STOP, text(main._labelcontrol));
        assertEquals("Streaming", text(main._labelmode));
        assertTrue(text(main._labeltitle).endsWith("Tone A"));
        assertEquals(app._appname + " v" + (int) app._appversion, text(main._labelversion));
        // The time label reads elapsed / total, and the streamed track lasts 0:30.
        runUntil("time shown", 5000, () -> text(main._labeltime).endsWith(" / 0:30"));
        Intent service;
        // Skips the other started services until the helper is found.
        do service = shadowOf(application()).getNextStartedService();
        while (service != null && !service.getComponent().getClassName().equals(helper.class.getName()));
        assertNotNull("Playing started the helper service", service);

        // A click while playing switches the player off, clears the title and stops the helper.
        main._labelcontrol.getObject().performClick();
        assertEquals(app._state_off, app._state);
        assertEquals(PLAY, text(main._labelcontrol));
        assertEquals("", text(main._labeltitle));
        assertHelperStopped();

        // A second click starts playback again as a manual start, not an automatic one.
        main._labelcontrol.getObject().performClick();
        assertEquals(app._play_mode_manually, app._playmode);
        assertEquals(STOP, text(main._labelcontrol));
        runUntil("plays again", 20000, () -> app._playing());

        // The backend answers the next status report with STOP, and _sendstatus sends that report
        // now rather than on the timer.
        writeData("commands.txt", "STOP\n");
        app._sendstatus();
        runUntil("the server's STOP reaches main", 10000, () -> PLAY.equals(text(main._labelcontrol)));
        assertEquals(app._state_off, app._state);
        assertHelperStopped();

        main._finishactivity();
        assertTrue(screen.get().isFinishing());
    }

    private ActivityController<options> openSettingsFromEmptyIds() throws Exception {
        // With an empty device id and token the app stays off, and creating main opens the options
        // screen.
        rboxapp app = startApp("", "");
        run(300);
        assertEquals(app._state_off, app._state);
        Robolectric.buildActivity(main.class).setup();
        run(300);
        Intent settings = nextStarted(options.class);
        assertNotNull("ShowSettings opened options", settings);
        // Builds the options screen from the captured intent so it gets the same extras.
        return Robolectric.buildActivity(options.class, settings).setup();
    }

    /** Empty device id/token open the settings; OK stores host, device id and token encrypted and plays. */
    @Test
    public void settingsOkStoresEncryptedAndPlays() throws Exception {
        ActivityController<options> screen = openSettingsFromEmptyIds();
        rboxapp app = starter._rboxapp;
        assertEquals(host, ((EditText) options._edittexthost.getObject()).getText().toString());
        ((EditText) options._edittextdeviceid.getObject()).setText(" D1 ");
        ((EditText) options._edittexttoken.getObject()).setText("T1");
        options._buttonok.getObject().performClick();

        assertTrue(screen.get().isFinishing());
        keyvaluestore kvs = new keyvaluestore();
        // A separate store on the same internal "Db" reads what the options screen wrote, with
        // ANDROID_ID as the tag for the encrypted values.
        kvs._initialize(new BA(application(), null, null, "com.syverel.rbox", "com.syverel.rbox.starter"),
                Common.File.getDirInternal(), "Db");
        assertEquals(host, kvs._getencrypted("Host", "", ANDROID_ID));
        assertEquals("D1", kvs._getencrypted("DeviceId", "", ANDROID_ID));
        assertEquals("T1", kvs._getencrypted("Token", "", ANDROID_ID));
        // ISO-8859-1 maps each raw byte to one char, so plain "D1" would show up in the string if
        // it had been stored unencrypted.
        assertFalse("stored encrypted", new String((byte[]) kvs._getobject("DeviceId"), StandardCharsets.ISO_8859_1).contains("D1"));
        kvs._close();
        assertEquals("D1", app._deviceid);
        runUntil("a track plays", 20000, () -> app._playing());
    }

    /** Cancel closes the settings and stores nothing. */
    @Test
    public void settingsCancelClosesWithoutStoring() throws Exception {
        ActivityController<options> screen = openSettingsFromEmptyIds();
        rboxapp app = starter._rboxapp;
        ((EditText) options._edittextdeviceid.getObject()).setText("D1");
        options._buttoncancel.getObject().performClick();
        assertTrue(screen.get().isFinishing());
        // Cancel must not keep the typed id, so the stored DeviceId stays empty and the player
        // stays off.
        assertEquals("", app._settingsstore._getencrypted("DeviceId", "", ANDROID_ID));
        assertEquals(app._state_off, app._state);
    }

    /** Task removed with the player off stops the helper service and finishes main. */
    @Test
    public void taskRemovedStopsHelperWhenOffAndFinishesMain() throws Exception {
        rboxapp app = startApp("D1", "T1");
        runUntil("a track plays", 20000, () -> app._playing());
        ActivityController<main> screen = Robolectric.buildActivity(main.class).setup();
        run(200);
        // Empties the stopped-service queue so that the next checks only see stops caused by
        // onTaskRemoved.
        while (shadowOf(application()).getNextStoppedService() != null) { }

        starter.mostCurrent.onTaskRemoved(null);
        // While the player is on, removing the task finishes main but keeps the helper running.
        assertNull("helper kept while playing", shadowOf(application()).getNextStoppedService());
        assertTrue(screen.get().isFinishing());

        // A new main is needed because the first one is already finishing.
        ActivityController<main> again = Robolectric.buildActivity(main.class).setup();
        app._stopplayback();
        starter.mostCurrent.onTaskRemoved(null);
        assertHelperStopped();
        assertTrue(again.get().isFinishing());
    }
}
