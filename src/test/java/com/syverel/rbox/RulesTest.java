/*
 * Tests two pieces of player logic directly, without running a schedule: the inidata parser and
 * the rboxapp rules that pick an event and compute the countdown. Each test builds inidata objects
 * from literal text through ini(), which initializes a fresh parser with a BA from ba(). The event
 * test fills the app's schedule, then sets _clientdatetime to times of one fixed day through at()
 * and reads the results.
 */
package com.syverel.rbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.DateTime;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends AppTestBase {

    /**
     * Binds the BA to the Robolectric application with the app's package and starter names; it is
     * only used here to initialize inidata.
     */
    private static BA ba() {
        return new BA(RuntimeEnvironment.getApplication(), null, null, "com.syverel.rbox", "com.syverel.rbox.starter");
    }

    private static inidata ini(String text) throws Exception {
        inidata ini = new inidata();
        ini._initialize(ba(), text);
        return ini;
    }

    /** inidata: names match in any case, values keep theirs; comments, empty values and unknown keys give the
     *  default; a value keeps everything after the first '='; CR LF text; a re-initialization forgets old text. */
    @Test
    public void iniParsing() throws Exception {
        // The ';' and '#' lines hold '=' but must still be skipped, 'noequals' has no '=' at all,
        // and the Url value holds a second '=' that must stay in the value.
        inidata ini = ini("; a comment=x\r\n# another=y\r\n[Schedule]\r\nID = 7\r\nTitle=Tone A\r\n"
                + "Url=https://h/a?b=c\r\nEmpty=\r\nnoequals\r\n[EVENT_1]\r\nid=9\r\n");
        assertTrue(ini._hasentries());
        assertEquals("7", ini._getvalue("SCHEDULE", "id", "0"));
        assertEquals("Tone A", ini._getvalue("schedule", "TITLE", ""));
        assertEquals("https://h/a?b=c", ini._getvalue("Schedule", "Url", ""));
        assertEquals("9", ini._getvalue("event_1", "ID", "0"));
        assertEquals("dflt", ini._getvalue("Schedule", "Empty", "dflt"));
        assertEquals("dflt", ini._getvalue("Schedule", "Missing", "dflt"));
        assertEquals("dflt", ini._getvalue("Other", "ID", "dflt"));
        // Comment lines are not stored as keys, not even under an empty section name.
        assertEquals("dflt", ini._getvalue("", "; a comment", "dflt"));
        assertEquals("dflt", ini._getvalue("", "# another", "dflt"));
        // Initializing the same object again with empty text must drop every earlier entry.
        ini._initialize(ba(), "");
        assertFalse(ini._hasentries());
        assertEquals("0", ini._getvalue("SCHEDULE", "ID", "0"));
    }

    /**
     * Keeps the day fixed so that only the time of day varies between cases.
     */
    private static long at(String time) {
        return DateTime.DateTimeParse("06/15/2024", time);
    }

    /** _currenteventindex: the event holding the time, one running past midnight for the early hours, between
     *  events the last one started, before the first start the latest (started yesterday), no events 1.
     *  _checkcountdown: the rest of a Stop event in cache mode, 0 for a Play event, unchanged in streaming mode. */
    @Test
    public void eventChoiceAndCountdown() throws Exception {
        rboxapp app = startApp("D1", "T1");
        // Events: 1 runs 06:00 to 08:00, 2 runs 12:00 to 13:00 and 3 runs 22:00 to 02:00, since
        // Length counts minutes.
        app._scheduleini = ini("[SCHEDULE]\nID=7\nNumberOfEvents=3\n"
                + "[EVENT_1]\nStartTime=06:00:00\nLength=120\nStatus=Play\n"
                + "[EVENT_2]\nStartTime=12:00:00\nLength=60\nStatus=Stop\n"
                + "[EVENT_3]\nStartTime=22:00:00\nLength=240\nStatus=Play\n");
        // 09:00 falls between events and gives 1, the last one started; 01:00 lies inside event 3
        // after midnight; 03:00 and 05:59:59 come after event 3 ended but before the first start,
        // so they give 3; 06:00:00 shows that a start time is inclusive.
        String[][] cases = {{"07:00:00", "1"}, {"09:00:00", "1"}, {"12:30:00", "2"}, {"15:00:00", "2"},
                {"23:00:00", "3"}, {"01:00:00", "3"}, {"03:00:00", "3"}, {"05:59:59", "3"}, {"06:00:00", "1"}};
        for (String[] c : cases) {
            app._clientdatetime = at(c[0]);
            assertEquals(c[0], Integer.parseInt(c[1]), app._currenteventindex());
        }

        app._cachemode = true;
        app._clientdatetime = at("12:10:00");
        // 12:10 lies in the Stop event that ends at 13:00, so 50 minutes, or 3,000,000 ms, remain.
        assertEquals(50 * 60000L, app._checkcountdown());
        app._clientdatetime = at("07:00:00");
        assertEquals(0L, app._checkcountdown());
        app._cachemode = false;
        // In streaming mode the stored countdown comes back as it is, whatever the time.
        app._countdownmillis = 1234L;
        app._clientdatetime = at("12:10:00");
        assertEquals(1234L, app._checkcountdown());

        // With no events in the schedule, the index falls back to 1.
        app._scheduleini = ini("");
        assertEquals(1, app._currenteventindex());
    }
}
