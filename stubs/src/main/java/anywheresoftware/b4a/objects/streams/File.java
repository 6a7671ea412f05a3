// Stand-in for the B4A runtime class anywheresoftware.b4a.objects.streams.File, written from this
// project's callers: real files through java.io on the app's own folders (DirInternal =
// Context.getFilesDir(), DirInternalCache = Context.getCacheDir()). All members are static, so
// File.X and Common.File.X both work.
package anywheresoftware.b4a.objects.streams;

import android.os.Environment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;

public class File {

	private static java.io.File f(String dir, String fileName) {
		if (fileName == null || fileName.length() == 0)
			return new java.io.File(dir);
		return new java.io.File(dir, fileName);
	}

	private static android.content.Context ctx() {
		if (BA.applicationContext == null)
			throw new RuntimeException("No application context");
		return BA.applicationContext;
	}

	/** The app's private files folder. */
	public static String getDirInternal() {
		return ctx().getFilesDir().toString();
	}

	/** The app's private cache folder. */
	public static String getDirInternalCache() {
		return ctx().getCacheDir().toString();
	}

	/** True when the external storage is mounted and writable. */
	public static boolean getExternalWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean Exists(String dir, String fileName) {
		return f(dir, fileName).exists();
	}

	public static boolean Delete(String dir, String fileName) {
		return f(dir, fileName).delete();
	}

	public static long Size(String dir, String fileName) {
		return f(dir, fileName).length();
	}

	public static long LastModified(String dir, String fileName) {
		return f(dir, fileName).lastModified();
	}

	public static boolean IsDirectory(String dir, String fileName) {
		return f(dir, fileName).isDirectory();
	}

	/** Creates the folder (and its parents) dir/name. */
	public static void MakeDir(String parent, String dir) {
		java.io.File d = f(parent, dir);
		if (!d.isDirectory() && !d.mkdirs() && !d.isDirectory())
			throw new RuntimeException("Cannot create folder " + d);
	}

	public static String Combine(String dir, String fileName) {
		return new java.io.File(dir, fileName).toString();
	}

	/** The names of the files and folders in dir; an uninitialized list if dir cannot be listed. */
	public static List ListFiles(String dir) {
		List l = new List();
		String[] names = new java.io.File(dir).list();
		if (names == null)
			return l;
		l.Initialize();
		for (String n : names)
			l.Add(n);
		return l;
	}

	/**
	 * Lists dir and, on the main looper, raises "complete" (success, list) on ba with the returned
	 * object as sender (Wait For ("complete") on it gets the result).
	 */
	public static Object ListFilesAsync(final BA ba, String dir) {
		final Object sender = new Object();
		final List l = ListFiles(dir);
		final boolean success = l.IsInitialized();
		BA.ensureHandler().post(new Runnable() {
			public void run() {
				ba.raiseEvent(sender, "complete", success, l);
			}
		});
		return sender;
	}

	public static InputStreamWrapper OpenInput(String dir, String fileName) throws IOException {
		InputStreamWrapper w = new InputStreamWrapper();
		w.setObject(new FileInputStream(f(dir, fileName)));
		return w;
	}

	public static OutputStreamWrapper OpenOutput(String dir, String fileName, boolean append) throws IOException {
		OutputStreamWrapper w = new OutputStreamWrapper();
		w.setObject(new FileOutputStream(f(dir, fileName), append));
		return w;
	}

	/** Copies the whole input stream into the output stream; the input stream is closed at the end. */
	public static void Copy2(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			out.flush();
		} finally {
			in.close();
		}
	}

	/** An input stream. */
	public static class InputStreamWrapper extends AbsObjectWrapper<InputStream> {
	}

	/** An output stream. */
	public static class OutputStreamWrapper extends AbsObjectWrapper<OutputStream> {
		public void WriteBytes(byte[] buffer, int startOffset, int length) throws IOException {
			getObject().write(buffer, startOffset, length);
		}

		public void Close() throws IOException {
			getObject().close();
		}
	}
}
