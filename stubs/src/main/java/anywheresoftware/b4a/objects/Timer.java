// Stand-in for the B4A runtime class anywheresoftware.b4a.objects.Timer, written from this
// project's callers: while enabled, raises <eventname>_tick on its BA every interval, through a
// Handler on the main looper.
package anywheresoftware.b4a.objects;

import java.util.Locale;

import anywheresoftware.b4a.BA;

public class Timer {
	private BA ba;
	private String eventName;
	private long interval;
	private boolean enabled;
	/** Bumped on every (re)start and stop, so a posted tick of an older run is ignored. */
	private int generation;

	/** Initializes a disabled timer that raises eventName_Tick on ba every intervalMs. */
	public void Initialize(BA ba, String eventName, long intervalMs) {
		setEnabled(false);
		this.ba = ba;
		this.eventName = eventName.toLowerCase(Locale.ROOT);
		this.interval = intervalMs;
	}

	private void check() {
		if (ba == null)
			throw new RuntimeException("Timer should first be initialized.");
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean value) {
		if (value)
			check();
		if (value == enabled)
			return;
		enabled = value;
		generation++;
		if (value)
			schedule(generation);
	}

	public long getInterval() {
		return interval;
	}

	/** Sets the interval; a running timer starts counting the new interval from now. */
	public void setInterval(long value) {
		if (value <= 0)
			throw new IllegalArgumentException("Interval must be larger than 0.");
		interval = value;
		if (enabled) {
			generation++;
			schedule(generation);
		}
	}

	private void schedule(final int gen) {
		BA.ensureHandler().postDelayed(new Runnable() {
			public void run() {
				if (!enabled || gen != generation)
					return;
				// the next tick is scheduled before the sub runs, so a sub that disables the
				// timer (or changes its interval) cancels or replaces it
				schedule(gen);
				ba.raiseEvent(Timer.this, eventName + "_tick");
			}
		}, Math.max(1, interval));
	}
}
