// Stand-in for the B4A runtime class anywheresoftware.b4a.keywords.Regex, written from this
// project's callers: splitting text with java.util.regex.
package anywheresoftware.b4a.keywords;

import java.util.regex.Pattern;

public class Regex {
	/** Splits text around matches of pattern (trailing empty strings are dropped). */
	public static String[] Split(String pattern, String text) {
		return Pattern.compile(pattern).split(text);
	}
}
