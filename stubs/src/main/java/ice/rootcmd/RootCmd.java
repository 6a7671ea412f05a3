// Stand-in for the library class ice.rootcmd.RootCmd (root shell commands on a rooted device).
// Root is a device feature: this stand-in NEVER runs a command on this machine. It reports no root
// unless a test's own call (setHaveRoot) or the device host started with -Drbox.root=true says
// otherwise, and it records every command it is given (getRecordedCommands) instead of running it.
package ice.rootcmd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Root state and the command log are static, so all instances and threads share them; tests set
 * root first, then run callers, then read or clear the log. Unlike a real root shell, the exit
 * code is fixed rather than coming from a run command.
 */
public class RootCmd {
	private static volatile boolean haveRoot = false;
	private static final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

	/** Whether the device has root: false unless a test or the device host called setHaveRoot(true). */
	public static boolean haveRoot() {
		return haveRoot;
	}

	/** For tests and the device host: what haveRoot() reports. */
	public static void setHaveRoot(boolean value) {
		haveRoot = value;
	}

	/** The commands given so far (oldest first), e.g. "reboot" or "pm install -r <path>". */
	public static List<String> getRecordedCommands() {
		synchronized (commands) {
			return new ArrayList<String>(commands);
		}
	}

	public static void clearRecordedCommands() {
		commands.clear();
	}

	/**
	 * Records cmd (nothing runs). Returns 0 (the exit code of a command run as root) when root is
	 * reported, else -1 (no root shell to run it).
	 */
	public int execRootCmdSilent(String cmd) {
		commands.add(cmd);
		System.out.println("RootCmd (not run, recorded): " + cmd);
		return haveRoot ? 0 : -1;
	}

	/** Records the silent install command for the APK at path; true only when root is reported. */
	public boolean InstallApk(String path) {
		return execRootCmdSilent("pm install -r \"" + path + "\"") == 0;
	}
}
