// Stand-in for the B4A runtime class anywheresoftware.b4a.objects.ServiceHelper, written from the
// callers in this project (starter.java): starting a service module from a receiver and running its
// start handling.
package anywheresoftware.b4a.objects;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;

import anywheresoftware.b4a.BA;

public class ServiceHelper {
	private static boolean initialized;

	public ServiceHelper(Service service) {
	}

	/** Process-wide set-up, once per process: makes sure the main-looper handler exists. */
	public static void init() {
		if (!initialized) {
			BA.ensureHandler();
			initialized = true;
		}
	}

	/** Helpers of the starter service. */
	public static class StarterHelper {
		private static final ArrayList<Runnable> waitForLayouts = new ArrayList<Runnable>();

		/** Starts the service named by intent (from a broadcast receiver). */
		public static void startServiceFromReceiver(Context context, Intent intent, boolean foregroundIfNeeded,
				Class<?> baClass) {
			try {
				context.startService(intent);
			} catch (IllegalStateException e) {
				// background start not allowed (Android 8+)
				if (foregroundIfNeeded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					context.startForegroundService(intent);
				else
					throw e;
			}
		}

		/** Runs the start handling now: the starter is created before anything else, so it never waits. */
		public static boolean onStartCommand(BA processBA, Runnable handleStart) {
			handleStart.run();
			return true;
		}

		/** Queues a start that waits for a layout (only used when onStartCommand returns false). */
		public static void addWaitForLayout(Runnable r) {
			synchronized (waitForLayouts) {
				waitForLayouts.add(r);
			}
		}

		public static void removeWaitForLayout() {
			synchronized (waitForLayouts) {
				if (!waitForLayouts.isEmpty())
					waitForLayouts.remove(0);
			}
		}

		/** Runs the queued starts (on the main looper); true: the service keeps running. */
		public static boolean runWaitForLayouts() {
			ArrayList<Runnable> copy;
			synchronized (waitForLayouts) {
				copy = new ArrayList<Runnable>(waitForLayouts);
			}
			for (Runnable r : copy)
				BA.ensureHandler().post(r);
			return true;
		}

		/** The start intent: the receiver's original intent when it was forwarded in an extra. */
		public static IntentWrapper handleStartIntent(Intent intent, ServiceHelper helper, BA processBA) {
			IntentWrapper w = new IntentWrapper();
			if (intent != null && intent.hasExtra("b4a_internal_intent")) {
				Object inner = intent.getParcelableExtra("b4a_internal_intent");
				if (inner instanceof Intent)
					intent = (Intent) inner;
			}
			w.setObject(intent);
			return w;
		}
	}
}
