// Stand-in for the B4A runtime class anywheresoftware.b4a.keywords.Common (the B4A keywords),
// written from this project's callers: every member is static, so both Common.X and __c.X work
// (generated classes hold an unset `Common __c` field and call its static members through it).
package anywheresoftware.b4a.keywords;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Random;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.B4AException;
import anywheresoftware.b4a.objects.IntentWrapper;

public class Common {
	public static final boolean True = true;
	public static final boolean False = false;
	public static final Object Null = null;
	/** Screen density (1.0 = 160 dpi); set when the first BA is built from a context. */
	public static float Density = 1.0f;

	public static final anywheresoftware.b4a.objects.streams.File File = new anywheresoftware.b4a.objects.streams.File();
	public static final DateTime DateTime = new DateTime();
	public static final Regex Regex = new Regex();
	public static final Bit Bit = new Bit();

	private static final Random random = new Random();

	// ------------------------------------------------------------------ simple keywords

	public static boolean Not(boolean value) {
		return !value;
	}

	public static char Chr(int unicodeValue) {
		return (char) unicodeValue;
	}

	public static double Abs(double n) {
		return Math.abs(n);
	}

	public static double Min(double a, double b) {
		return Math.min(a, b);
	}

	public static double Max(double a, double b) {
		return Math.max(a, b);
	}

	public static double Power(double base, double exponent) {
		return Math.pow(base, exponent);
	}

	/** A random integer from min (inclusive) to max (exclusive). */
	public static int Rnd(int min, int max) {
		if (max <= min)
			return min;
		return min + random.nextInt(max - min);
	}

	/** A list that holds the array's items. */
	public static anywheresoftware.b4a.objects.collections.List ArrayToList(Object[] array) {
		anywheresoftware.b4a.objects.collections.List l = new anywheresoftware.b4a.objects.collections.List();
		l.Initialize();
		for (Object o : array)
			l.Add(o);
		return l;
	}

	/** Formats a number with at least minimumIntegers digits and minimumFractions to maximumFractions decimals. */
	public static String NumberFormat2(double number, int minimumIntegers, int maximumFractions, int minimumFractions,
			boolean groupingUsed) {
		java.text.NumberFormat nf = java.text.NumberFormat.getInstance(Locale.getDefault());
		nf.setMinimumIntegerDigits(minimumIntegers);
		nf.setMaximumFractionDigits(maximumFractions);
		nf.setMinimumFractionDigits(Math.min(minimumFractions, maximumFractions));
		nf.setGroupingUsed(groupingUsed);
		return nf.format(number);
	}

	/**
	 * Smart string value formatting: "" gives the plain value (numbers without a needless ".0");
	 * "x.y" formats a number with x integer digits and up to y decimals.
	 */
	public static String SmartStringFormatter(String format, Object value) {
		String f = format == null ? "" : format.trim().toLowerCase(Locale.ROOT);
		if (f.length() == 0) {
			if (value instanceof Number)
				return BA.NumberToString((Number) value);
			return BA.ObjectToString(value);
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)(?:\\.(\\d+))?").matcher(f);
		if (m.matches()) {
			int ints = Integer.parseInt(m.group(1));
			int fr = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
			return NumberFormat2(BA.ObjectToNumber(value), ints, fr, 0, false);
		}
		return BA.ObjectToString(value);
	}

	// ------------------------------------------------------------------ exceptions, sender

	/** The last exception caught by a Try block of the module or class that owns ba. */
	public static B4AException LastException(BA ba) {
		B4AException e = new B4AException();
		Exception last = ba == null ? null : ba.getLastException();
		e.setObject(last);
		return e;
	}

	/** The object that raised the event being handled. */
	public static Object Sender(BA ba) {
		return BA.senderHolder.get();
	}

	// ------------------------------------------------------------------ resumable subs

	/** Pauses rs: it resumes (rs.resume(ba, null)) on the main looper after milliseconds. */
	public static void Sleep(final BA ba, final BA.ResumableSub rs, int milliseconds) {
		BA.ensureHandler().postDelayed(new Runnable() {
			public void run() {
				Object previous = BA.senderHolder.get();
				try {
					rs.resume(ba, null);
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new RuntimeException(e);
				} finally {
					BA.senderHolder.set(previous);
				}
			}
		}, Math.max(0, milliseconds));
	}

	/**
	 * Wait For: rs resumes with result = the event's parameters when event is raised by sender
	 * (a ResumableSubWrapper sender means its ResumableSub; null means any sender).
	 */
	public static void WaitFor(String event, BA ba, BA.ResumableSub rs, Object sender) {
		BA.registerWaitFor(event, ba, rs, sender);
	}

	/** Ends rs with value: "complete" is raised (on the main looper) with rs as the sender. */
	public static void ReturnFromResumableSub(BA.ResumableSub rs, Object value) {
		rs.completed = true;
		BA.postDeliverOrKeep("complete", rs, new Object[] { value });
	}

	/** What a resumable sub returns to its caller: Wait For "complete" on it. */
	public static class ResumableSubWrapper extends AbsObjectWrapper<BA.ResumableSub> {
		public boolean getCompleted() {
			return getObject().completed;
		}
	}

	// ------------------------------------------------------------------ modules, activities, services

	/** The static processBA of a module class, or null when the module has not been created yet. */
	static BA processBAOf(Class<?> c) {
		try {
			Field f = c.getDeclaredField("processBA");
			f.setAccessible(true);
			Object v = f.get(null);
			return v instanceof BA ? (BA) v : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static Context ctx(BA ba) {
		if (BA.applicationContext != null)
			return BA.applicationContext;
		if (ba != null && ba.service != null)
			return ba.service;
		throw new RuntimeException("No application context");
	}

	private static Class<?> toClass(Object o) {
		if (o instanceof Class)
			return (Class<?>) o;
		if (o instanceof String) {
			try {
				return Class.forName((String) o);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	/** True if the activity (or module) c was not created yet or is paused. */
	public static boolean IsPaused(BA ba, Object c) {
		Class<?> cls = toClass(c);
		if (cls == null)
			return true;
		BA p = processBAOf(cls);
		return p == null || p.isActivityPaused();
	}

	/** Starts an activity: a module class, or an Intent (also in an IntentWrapper). */
	public static void StartActivity(BA ba, Object activity) {
		Context c = ctx(ba);
		Intent in;
		if (activity instanceof IntentWrapper)
			activity = ((IntentWrapper) activity).getObject();
		if (activity instanceof Intent) {
			in = (Intent) activity;
		} else {
			Class<?> cls = toClass(activity);
			if (cls == null)
				throw new RuntimeException("StartActivity: unknown target " + activity);
			in = new Intent(c, cls);
		}
		if (!(c instanceof android.app.Activity))
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(in);
	}

	/** Starts a service module (its Service_Start runs). */
	public static void StartService(BA ba, Object service) {
		Context c = ctx(ba);
		if (service instanceof IntentWrapper)
			service = ((IntentWrapper) service).getObject();
		Intent in = service instanceof Intent ? (Intent) service : new Intent(c, toClass(service));
		c.startService(in);
	}

	/** Stops a service module. */
	public static void StopService(BA ba, Object service) {
		Context c = ctx(ba);
		Class<?> cls = toClass(service);
		if (cls == null)
			throw new RuntimeException("StopService: unknown target " + service);
		c.stopService(new Intent(c, cls));
	}

	/** True if the module class or class instance target has the sub. */
	public static boolean SubExists(BA ba, Object target, String sub) {
		if (target == null || sub == null)
			return false;
		String key = sub.toLowerCase(Locale.ROOT);
		BA tba = targetBA(target);
		if (tba != null && tba.htSubs != null)
			return tba.htSubs.containsKey(key);
		Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
		return findSubMethod(cls, key) != null;
	}

	private static Method findSubMethod(Class<?> cls, String key) {
		for (Method m : cls.getDeclaredMethods()) {
			if (m.getName().equalsIgnoreCase("_" + key))
				return m;
		}
		return null;
	}

	/** The BA on which target's subs run: the static processBA of a module class, or a class instance's ba. */
	static BA targetBA(Object target) {
		if (target instanceof Class)
			return processBAOf((Class<?>) target);
		if (target instanceof B4AClass)
			return ((B4AClass) target).getActivityBA();
		if (target instanceof BA)
			return (BA) target;
		return null;
	}

	/** Calls sub on target now, with the caller's object as Sender; null (and nothing runs) when the target is a
	 * paused or missing activity. */
	private static Object callNow(BA caller, Object target, String sub, Object[] args) {
		Object sender = caller == null ? null : caller.getTarget();
		String key = sub.toLowerCase(Locale.ROOT);
		BA tba = targetBA(target);
		if (tba == null)
			return null;
		if (target instanceof Class && android.app.Activity.class.isAssignableFrom((Class<?>) target)
				&& tba.isActivityPaused())
			return null;
		if (tba.htSubs != null && tba.htSubs.containsKey(key))
			return tba.raiseEvent(sender, key, args);
		Object t = tba.getTarget();
		if (t instanceof BA.SubDelegator) {
			try {
				Object r = ((BA.SubDelegator) t).callSub(sub, sender, args);
				return r == BA.SubDelegator.SubNotFound ? null : r;
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// no such sub: a Wait For on this event may still be resumed
		return tba.raiseEvent(sender, key, args);
	}

	/** CallSub: runs the sub now (no activity is started for it). */
	public static Object CallSubNew(BA ba, Object target, String sub) {
		return callNow(ba, target, sub, new Object[0]);
	}

	/** CallSubDelayed: the sub runs later on the main looper (an activity target is started if needed). */
	public static void CallSubDelayed(BA ba, Object target, String sub) {
		callDelayed(ba, target, sub, new Object[0]);
	}

	private static void callDelayed(final BA ba, final Object target, final String sub, final Object[] args) {
		if (target == null)
			return;
		BA.ensureHandler().post(new Runnable() {
			public void run() {
				if (target instanceof Class) {
					final Class<?> cls = (Class<?>) target;
					BA p = processBAOf(cls);
					boolean isActivity = android.app.Activity.class.isAssignableFrom(cls);
					boolean isService = android.app.Service.class.isAssignableFrom(cls);
					if (p == null || (isActivity && p.isActivityPaused())) {
						// run when the module is created / resumed
						BA.queueCallForModule(cls, new Runnable() {
							public void run() {
								callNow(ba, cls, sub, args);
							}
						});
						if (isActivity)
							StartActivity(ba, cls);
						else if (isService)
							StartService(ba, cls);
						return;
					}
				}
				callNow(ba, target, sub, args);
			}
		});
	}

	// ------------------------------------------------------------------ Application

	/** The application's own information, read from the package manager. */
	public static class Application {
		private static Context c() {
			if (BA.applicationContext == null)
				throw new RuntimeException("No application context");
			return BA.applicationContext;
		}

		private static PackageInfo info() {
			try {
				return c().getPackageManager().getPackageInfo(c().getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException(e);
			}
		}

		public static String getPackageName() {
			return c().getPackageName();
		}

		public static String getLabelName() {
			ApplicationInfo ai = c().getApplicationInfo();
			return String.valueOf(c().getPackageManager().getApplicationLabel(ai));
		}

		@SuppressWarnings("deprecation")
		public static int getVersionCode() {
			return info().versionCode;
		}
	}
}
