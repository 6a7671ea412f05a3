// Stand-in for the B4A runtime class anywheresoftware.b4a.objects.B4AException, written from this
// project's callers: wraps the last caught exception (Common.LastException) or an application error.
package anywheresoftware.b4a.objects;

import java.lang.reflect.InvocationTargetException;

import anywheresoftware.b4a.AbsObjectWrapper;

public class B4AException extends AbsObjectWrapper<Exception> {

	private Throwable root() {
		Throwable t = getObjectOrNull();
		while (t instanceof InvocationTargetException && t.getCause() != null)
			t = t.getCause();
		return t;
	}

	/** The exception's class and message, e.g. "java.io.FileNotFoundException: /x (No such file)". */
	public String getMessage() {
		Throwable t = root();
		if (t == null)
			return "";
		return t.toString();
	}
}
