// Stand-in for the B4A runtime class anywheresoftware.b4a.BA, written from this project's callers
// (the generated modules and classes) on Android's own API: it holds a module's or class
// instance's subs, raises events on them by reflection, resumes ResumableSubs that wait for an
// event (Wait For), and posts delayed work to the main looper.
package anywheresoftware.b4a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class BA {
	/** The application context, set by the first BA built from a context. */
	public static Context applicationContext;
	/** A handler on the main looper: timers, Sleep, CallSubDelayed and posted events run here. */
	public static Handler handler;
	/** The sender of the event being raised (Common.Sender reads it). */
	public static final ThreadLocal<Object> senderHolder = new ThreadLocal<Object>();
	public static final String LOG_TAG = "B4A";

	/** sub name (lower case, without the leading underscore) -> method */
	public HashMap<String, Method> htSubs;
	public android.app.Service service;

	/** The class instance whose subs run (null for a module: its subs are static). */
	private final Object target;
	/** The module or class name, e.g. "com.syverel.rbox.starter". */
	public final String className;
	public final String packageName;
	private final BA processBA;
	private Class<?> moduleClass;
	private boolean activityPaused = true;
	private Exception lastException;
	private static Exception lastExceptionAny;

	/** A process (module) BA: the module's subs are its static _name methods. */
	public BA(Context ctx, Object unusedActivityOrNull, HashMap<String, Method> htSubs, String packageName, String className) {
		if (ctx != null)
			applicationContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		if (applicationContext != null)
			anywheresoftware.b4a.keywords.Common.Density = applicationContext.getResources().getDisplayMetrics().density;
		ensureHandler();
		this.target = null;
		this.htSubs = htSubs;
		this.packageName = packageName;
		this.className = className;
		this.processBA = this;
	}

	/** A class instance BA: the subs are the instance's _name methods. */
	public BA(BA parentBa, Object target, HashMap<String, Method> htSubs, String className) {
		ensureHandler();
		this.target = target;
		this.htSubs = htSubs;
		this.className = className;
		this.processBA = parentBa == null ? this : parentBa.processBA;
		this.packageName = parentBa == null ? null : parentBa.packageName;
		if (target != null)
			this.moduleClass = target.getClass();
	}

	/** Makes sure BA.handler is a handler on the current main looper. */
	public static Handler ensureHandler() {
		Looper main = Looper.getMainLooper();
		if (handler == null || handler.getLooper() != main)
			handler = new Handler(main);
		return handler;
	}

	// ------------------------------------------------------------------ subs

	/** Loads the subs of cls: every declared method named _name, keyed by "name" in lower case. */
	public void loadHtSubs(Class<?> cls) {
		moduleClass = cls;
		HashMap<String, Method> map = new HashMap<String, Method>();
		for (Method m : cls.getDeclaredMethods()) {
			String n = m.getName();
			if (n.length() < 2 || n.charAt(0) != '_')
				continue;
			if (m.isSynthetic() || m.isBridge())
				continue;
			String key = n.substring(1).toLowerCase(java.util.Locale.ROOT);
			Method old = map.get(key);
			// prefer a public method when names clash
			if (old == null || (!Modifier.isPublic(old.getModifiers()) && Modifier.isPublic(m.getModifiers()))) {
				m.setAccessible(true);
				map.put(key, m);
			}
		}
		htSubs = map;
	}

	public Object getTarget() {
		return target;
	}

	/** The module class (for a module BA) or the class of the instance. */
	public Class<?> getModuleClass() {
		if (moduleClass == null && className != null) {
			try {
				moduleClass = Class.forName(className);
			} catch (ClassNotFoundException e) {
				// stays null
			}
		}
		return moduleClass;
	}

	public boolean subExists(String sub) {
		if (sub == null)
			return false;
		String key = sub.toLowerCase(java.util.Locale.ROOT);
		if (key.startsWith("_"))
			key = key.substring(1);
		return htSubs != null && htSubs.containsKey(key);
	}

	// ------------------------------------------------------------------ events

	public Object raiseEvent(Object sender, String event, Object... params) {
		return raiseEvent2(sender, false, event, false, params);
	}

	/**
	 * Raises event: a ResumableSub that waits (Common.WaitFor) for this event from this sender is
	 * resumed with result = params; otherwise the sub _event (lower case) runs. A missing sub is a
	 * no-op that returns null, unless throwErrorIfMissingSub.
	 */
	public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissingSub, Object... params) {
		// allowDuringPause is ignored here, so an event runs even while isActivityPaused() is
		// true. B4A's BA instead drops an event raised during a pause unless allowDuringPause is
		// set.
		if (event == null)
			return null;
		String ev = event.toLowerCase(java.util.Locale.ROOT);
		if (params == null)
			params = new Object[0];
		if (resumeWaiting(ev, sender, params))
			return null;
		Method m = htSubs == null ? null : htSubs.get(ev);
		if (m == null) {
			if (throwErrorIfMissingSub)
				throw new RuntimeException("Sub " + ev + " was not found (" + className + ").");
			return null;
		}
		return invokeSub(m, sender, params);
	}

	/** Runs the method m with params converted by arity, holding sender for Common.Sender. */
	public Object invokeSub(Method m, Object sender, Object[] params) {
		Object previous = senderHolder.get();
		senderHolder.set(sender);
		try {
			Object[] args = convertArgs(m.getParameterTypes(), params);
			Object t = Modifier.isStatic(m.getModifiers()) ? null : target;
			return m.invoke(t, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause() == null ? e : e.getCause();
			LogError("Error occurred in sub " + m.getName() + " (" + className + "): " + cause);
			Log.e(LOG_TAG, "", cause);
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} finally {
			senderHolder.set(previous);
		}
	}

	private static Object[] convertArgs(Class<?>[] types, Object[] params) {
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			Object v = i < params.length ? params[i] : null;
			args[i] = convertArg(types[i], v);
		}
		return args;
	}

	private static Object convertArg(Class<?> t, Object v) {
		if (t.isPrimitive()) {
			if (t == boolean.class)
				return v == null ? Boolean.FALSE : Boolean.valueOf(ObjectToBoolean(v));
			if (t == char.class)
				return v == null ? Character.valueOf((char) 0) : Character.valueOf(ObjectToChar(v));
			double d = v == null ? 0 : ObjectToNumber(v);
			if (t == int.class)
				return Integer.valueOf(v instanceof Number ? ((Number) v).intValue() : (int) d);
			if (t == long.class)
				return Long.valueOf(v instanceof Number ? ((Number) v).longValue() : (long) d);
			if (t == double.class)
				return Double.valueOf(d);
			if (t == float.class)
				return Float.valueOf((float) d);
			if (t == short.class)
				return Short.valueOf((short) d);
			if (t == byte.class)
				return Byte.valueOf((byte) d);
			return v;
		}
		if (v == null)
			return null;
		if (t.isInstance(v))
			return v;
		if (t == String.class)
			return ObjectToString(v);
		if (AbsObjectWrapper.class.isAssignableFrom(t)) {
			try {
				@SuppressWarnings("unchecked")
				AbsObjectWrapper<Object> w = (AbsObjectWrapper<Object>) t.getDeclaredConstructor().newInstance();
				Object inner = v instanceof AbsObjectWrapper ? ((AbsObjectWrapper<?>) v).getObjectOrNull() : v;
				w.setObject(inner);
				return w;
			} catch (Exception e) {
				return v;
			}
		}
		if (v instanceof AbsObjectWrapper) {
			Object inner = ((AbsObjectWrapper<?>) v).getObjectOrNull();
			if (inner == null || t.isInstance(inner))
				return inner;
		}
		return v;
	}

	/** Posts the event to the main looper, then raises it. */
	public void raiseEventFromUI(final Object sender, final String event, final Object... params) {
		ensureHandler().post(new Runnable() {
			public void run() {
				raiseEvent(sender, event, params);
			}
		});
	}

	/** Runs the hook sub named hookName if the module has one; true if it ran and returned true. */
	public boolean runHook(String hookName, Object target, Object[] args) {
		if (hookName == null || htSubs == null)
			return false;
		Method m = htSubs.get(hookName.toLowerCase(java.util.Locale.ROOT));
		if (m == null)
			return false;
		Object r = invokeSub(m, target, args == null ? new Object[0] : args);
		return r instanceof Boolean && (Boolean) r;
	}

	// ------------------------------------------------------------------ Wait For

	private static final class Waiter {
		final String event;
		final Object sender;
		final BA ba;
		final ResumableSub rs;

		Waiter(String event, Object sender, BA ba, ResumableSub rs) {
			this.event = event;
			this.sender = sender;
			this.ba = ba;
			this.rs = rs;
		}
	}

	private static final class Pending {
		final String event;
		final Object sender;
		final Object[] params;

		Pending(String event, Object sender, Object[] params) {
			this.event = event;
			this.sender = sender;
			this.params = params;
		}
	}

	private static final ArrayList<Waiter> waiters = new ArrayList<Waiter>();
	/** "complete" events raised before anyone waited for them (kept so a later Wait For gets them). */
	private static final ArrayList<Pending> pending = new ArrayList<Pending>();
	private static final int MAX_PENDING = 200;

	/** Unwraps a ResumableSubWrapper (or any object wrapper) sender to the object it holds. */
	static Object unwrapSender(Object sender) {
		if (sender instanceof AbsObjectWrapper) {
			Object inner = ((AbsObjectWrapper<?>) sender).getObjectOrNull();
			if (inner != null)
				return inner;
		}
		return sender;
	}

	private static boolean matches(Waiter w, String ev, Object sender, Object[] params) {
		if (!w.event.equals(ev))
			return false;
		if (w.sender == null)
			return true;
		if (w.sender == sender)
			return true;
		// an event delivered with no sender carries the object in its first argument
		return sender == null && params != null && params.length > 0 && unwrapSender(params[0]) == w.sender;
	}

	/**
	 * Registers rs to be resumed (rs.resume(ba, params)) when event is raised by sender.
	 * A null sender waits for that event from any sender.
	 */
	public static void registerWaitFor(String event, BA ba, ResumableSub rs, Object sender) {
		String ev = event.toLowerCase(java.util.Locale.ROOT);
		Object s = unwrapSender(sender);
		synchronized (waiters) {
			// one wait per ResumableSub at a time
			for (Iterator<Waiter> it = waiters.iterator(); it.hasNext();) {
				if (it.next().rs == rs)
					it.remove();
			}
			Waiter w = new Waiter(ev, s, ba, rs);
			for (Iterator<Pending> it = s == null ? null : pending.iterator(); it != null && it.hasNext();) {
				final Pending p = it.next();
				if (matches(w, p.event, p.sender, p.params)) {
					it.remove();
					postResume(w, p.sender, p.params);
					return;
				}
			}
			waiters.add(w);
		}
	}

	private static void postResume(final Waiter w, final Object sender, final Object[] params) {
		ensureHandler().post(new Runnable() {
			public void run() {
				resumeNow(w, sender, params);
			}
		});
	}

	private static void resumeNow(Waiter w, Object sender, Object[] params) {
		Object previous = senderHolder.get();
		senderHolder.set(sender);
		try {
			w.rs.resume(w.ba, params);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			LogError("Error in resumable sub " + w.rs.getClass().getName() + ": " + e);
			throw new RuntimeException(e);
		} finally {
			senderHolder.set(previous);
		}
	}

	/** Resumes the first ResumableSub waiting for ev from sender; true if one was resumed. */
	static boolean resumeWaiting(String ev, Object sender, Object[] params) {
		Waiter found = null;
		synchronized (waiters) {
			for (Iterator<Waiter> it = waiters.iterator(); it.hasNext();) {
				Waiter w = it.next();
				if (matches(w, ev, sender, params)) {
					it.remove();
					found = w;
					break;
				}
			}
		}
		if (found == null)
			return false;
		resumeNow(found, sender, params);
		return true;
	}

	/**
	 * Delivers event from sender to whoever waits for it; if nobody waits yet, keeps it for a
	 * later Wait For on that sender. Used for "complete" of ResumableSubs and async listings.
	 */
	public static void deliverOrKeep(String event, Object sender, Object[] params) {
		String ev = event.toLowerCase(java.util.Locale.ROOT);
		if (resumeWaiting(ev, sender, params))
			return;
		synchronized (waiters) {
			pending.add(new Pending(ev, sender, params));
			while (pending.size() > MAX_PENDING)
				pending.remove(0);
		}
	}

	/** Posts deliverOrKeep to the main looper (keeps the order of events). */
	public static void postDeliverOrKeep(final String event, final Object sender, final Object[] params) {
		ensureHandler().post(new Runnable() {
			public void run() {
				deliverOrKeep(event, sender, params);
			}
		});
	}

	// ------------------------------------------------------------------ paused state, exceptions

	public boolean isActivityPaused() {
		if (processBA != this && processBA != null)
			return processBA.isActivityPaused();
		return activityPaused;
	}

	/** Sets the paused state; un-pausing runs the calls queued for this module (CallSubDelayed). */
	public void setActivityPaused(boolean value) {
		activityPaused = value;
		if (!value) {
			Class<?> c = getModuleClass();
			if (c != null)
				runQueuedCalls(c);
		}
	}

	private static final HashMap<Class<?>, ArrayList<Runnable>> queuedCalls = new HashMap<Class<?>, ArrayList<Runnable>>();

	/** Queues r to run when the module class c gets a processBA that is not paused. */
	public static void queueCallForModule(Class<?> c, Runnable r) {
		synchronized (queuedCalls) {
			ArrayList<Runnable> l = queuedCalls.get(c);
			if (l == null) {
				l = new ArrayList<Runnable>();
				queuedCalls.put(c, l);
			}
			l.add(r);
		}
	}

	private static void runQueuedCalls(Class<?> c) {
		final ArrayList<Runnable> l;
		synchronized (queuedCalls) {
			l = queuedCalls.remove(c);
		}
		if (l == null)
			return;
		for (Runnable r : l)
			ensureHandler().post(r);
	}

	public void setLastException(Exception e) {
		lastException = e;
		lastExceptionAny = e;
		if (e != null)
			Log.w(LOG_TAG, "LastException: " + e);
	}

	public Exception getLastException() {
		return lastException != null ? lastException : lastExceptionAny;
	}

	public static boolean isShellModeRuntimeCheck(BA ba) {
		// There is no B4A debugger shell in this runtime.
		return false;
	}

	// ------------------------------------------------------------------ logging

	public static void LogInfo(String msg) {
		Log.i(LOG_TAG, String.valueOf(msg));
		System.out.println(msg);
	}

	public static void LogError(String msg) {
		Log.e(LOG_TAG, String.valueOf(msg));
		System.out.println(msg);
	}

	// ------------------------------------------------------------------ conversions

	public static String NumberToString(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return Double.toString(value);
		if (value == Math.rint(value) && Math.abs(value) < 1e18)
			return Long.toString((long) value);
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	public static String NumberToString(int value) {
		return Integer.toString(value);
	}

	public static String NumberToString(long value) {
		return Long.toString(value);
	}

	public static String NumberToString(Number value) {
		if (value == null)
			return "null";
		if (value instanceof Double || value instanceof Float || value instanceof BigDecimal)
			return NumberToString(value.doubleValue());
		return Long.toString(value.longValue());
	}

	public static String ObjectToString(Object o) {
		if (o == null)
			return "null";
		if (o instanceof String)
			return (String) o;
		if (o instanceof Double || o instanceof Float)
			return NumberToString(((Number) o).doubleValue());
		if (o instanceof char[])
			return new String((char[]) o);
		return String.valueOf(o);
	}

	public static CharSequence ObjectToCharSequence(Object o) {
		if (o instanceof CharSequence)
			return (CharSequence) o;
		return ObjectToString(o);
	}

	public static double ObjectToNumber(Object o) {
		if (o instanceof AbsObjectWrapper)
			o = ((AbsObjectWrapper<?>) o).getObjectOrNull();
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		if (o instanceof Boolean)
			throw new NumberFormatException("Boolean is not a number: " + o);
		if (o instanceof Character)
			return (double) ((Character) o).charValue();
		if (o == null)
			throw new NumberFormatException("null is not a number");
		String s = o.toString().trim();
		return Double.parseDouble(s);
	}

	public static long ObjectToLongNumber(Object o) {
		if (o instanceof AbsObjectWrapper)
			o = ((AbsObjectWrapper<?>) o).getObjectOrNull();
		if (o instanceof Double || o instanceof Float)
			return (long) ((Number) o).doubleValue();
		if (o instanceof Number)
			return ((Number) o).longValue();
		if (o == null)
			throw new NumberFormatException("null is not a number");
		String s = o.toString().trim();
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return (long) Double.parseDouble(s);
		}
	}

	public static boolean ObjectToBoolean(Object o) {
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o == null)
			return false;
		String s = o.toString().trim();
		if (s.equalsIgnoreCase("true"))
			return true;
		if (s.equalsIgnoreCase("false"))
			return false;
		throw new RuntimeException("Cannot parse: " + s + " as boolean");
	}

	public static char ObjectToChar(Object o) {
		if (o instanceof Character)
			return (Character) o;
		if (o instanceof Number)
			return (char) ((Number) o).intValue();
		String s = String.valueOf(o);
		if (s.length() == 0)
			throw new RuntimeException("Empty string cannot be a char");
		return s.charAt(0);
	}

	/** "[Field1=value1, Field2=value2]" of the public fields of a type instance. */
	public static String TypeToString(Object o, boolean isB4XType) {
		if (o == null)
			return "null";
		StringBuilder sb = new StringBuilder("[");
		boolean first = true;
		for (Field f : o.getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			if (!first)
				sb.append(", ");
			first = false;
			Object v;
			try {
				v = f.get(o);
			} catch (IllegalAccessException e) {
				v = "?";
			}
			String sv;
			if (v == o)
				sv = "(self)";
			else if (v instanceof Number)
				sv = NumberToString((Number) v);
			else
				sv = String.valueOf(v);
			sb.append(f.getName()).append('=').append(sv);
		}
		return sb.append(']').toString();
	}

	/** Index of the first value equal to o (numbers compare by value), or -1: used by Select Case. */
	public static int switchObjectToInt(Object o, Object... values) {
		for (int i = 0; i < values.length; i++) {
			Object v = values[i];
			if (o == null ? v == null : o.equals(v))
				return i;
			if (o instanceof Number && v instanceof Number
					&& ((Number) o).doubleValue() == ((Number) v).doubleValue())
				return i;
		}
		return -1;
	}

	/** Sub names compare case-insensitively (callers pass the name as written, e.g. "PLAYING"). */
	public static boolean fastSubCompare(String s1, String s2) {
		if (s1 == s2)
			return true;
		if (s1 == null || s2 == null)
			return false;
		if (s1.startsWith("_"))
			s1 = s1.substring(1);
		if (s2.startsWith("_"))
			s2 = s2.substring(1);
		return s1.equalsIgnoreCase(s2);
	}

	// ------------------------------------------------------------------ nested types

	/** A sub that can be paused (Sleep, Wait For) and resumed later: generated code implements resume. */
	public static abstract class ResumableSub {
		public int state;
		public int catchState;
		public boolean completed;

		public abstract void resume(BA ba, Object[] result) throws Exception;
	}

	/** Classes dispatch CallSub by name through this. */
	public interface SubDelegator {
		Object SubNotFound = new Object();

		Object callSub(String sub, Object sender, Object[] args) throws Exception;
	}

	/** A list that For Each iterates: List and Map.Keys(). */
	public interface IterableList {
		int getSize();

		Object Get(int index);
	}
}
