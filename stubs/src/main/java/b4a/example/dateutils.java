// Stand-in for the B4A library code module b4a.example.dateutils, written from this project's
// callers: only _tickstostring, the date and time text of ticks in DateTime's current formats.
package b4a.example;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.DateTime;

public class dateutils {
	/** DateTime.Date(ticks) + " " + DateTime.Time(ticks). */
	public static String _tickstostring(BA ba, long ticks) {
		return DateTime.Date(ticks) + " " + DateTime.Time(ticks);
	}
}
