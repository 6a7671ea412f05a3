/*
 * Keeps a folder under the internal files folder, turns names in it into content URIs, and answers
 * those URIs through the nested provider. Initialize sets _shareddir and creates the folder.
 * GetFileUri builds its string from the package name alone and does not read instance state. The
 * provider never touches the class instance: it rebuilds the folder path from its own context, so
 * the two sides agree only through SHARED_NAME and the "<package>.provider" authority. fileFor
 * maps a URI from GetFileUri back to the file of the same name; openFile opens that file
 * read-only, and query reports its name and size.
 */
package com.syverel.rbox;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;

/**
 * The shared folder (files/shared) where the update package is saved, and content URIs for its
 * files (content://<package>.provider/shared/<name>) that the package installer can be given.
 * The nested ContentProvider serves those URIs read-only; the manifest declares it with the
 * authority <package>.provider and grantUriPermissions.
 */
public class fileprovider extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Sub-name-to-method table shared by all instances. The first instance's innerInitialize loads
     * it from the class, and every later BA is given it.
     */
    private static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    /**
     * Builds this instance's BA on the first call only, then runs class_globals on every call.
     * That resets _shareddir to empty, and _initialize sets it again right after.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new BA(_ba, this, htSubs, "com.syverel.rbox.fileprovider");
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            
        }
        // In shell mode class_globals is invoked through reflection; otherwise it is raised as an
        // event on the BA.
        if (BA.isShellModeRuntimeCheck(ba))
			this.getClass().getMethod("_class_globals", com.syverel.rbox.fileprovider.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
// the name of the shared folder under the internal files folder, and the URI path segment for it
public static final String SHARED_NAME = "shared";
/**
 * Absolute path of the shared folder; empty until _initialize runs.
 */
public String _shareddir = "";
public b4a.example.dateutils _dateutils = null;
public com.syverel.rbox.main _main = null;
public com.syverel.rbox.starter _starter = null;
public com.syverel.rbox.options _options = null;
public com.syverel.rbox.helper _helper = null;
public com.syverel.rbox.httputils2service _httputils2service = null;
public String  _class_globals() throws Exception{
_shareddir = "";
return "";
}
/** Creates the shared folder if needed; it survives restarts (it is under the files folder). */
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
// This must name the same folder that provider.fileFor rebuilds from getFilesDir(), so both sides
// use SHARED_NAME.
_shareddir = anywheresoftware.b4a.keywords.Common.File.Combine(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),SHARED_NAME);
// mkdirs returns false without throwing when the folder already exists, so calling Initialize
// again does not fail; its result is not checked.
new java.io.File(_shareddir).mkdirs();
return "";
}
/** The content URI (an android.net.Uri) of the file FileName of the shared folder. */
public Object  _getfileuri(String _filename) throws Exception{
// Uri.encode keeps the name as one path segment, and fileFor gets it back decoded: "a b.apk"
// becomes a%20b.apk here and "a b.apk" again there. The file need not exist yet; only opening the
// URI checks that.
return android.net.Uri.parse("content://"+BA.applicationContext.getPackageName()+".provider/"+SHARED_NAME+"/"+android.net.Uri.encode(_filename));
}
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
// No sub is dispatched through here, and every name reports not found.
return BA.SubDelegator.SubNotFound;
}

/**
 * Read-only provider of the shared folder's files for content://<package>.provider/shared/<name>:
 * the installer opens the URI with the read permission the starting intent grants.
 */
public static class provider extends android.content.ContentProvider {
    /**
     * Columns used when a caller passes no projection: the display name and size that
     * OpenableColumns clients read.
     */
    private static final String[] COLUMNS = { android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE };

    @Override
    public boolean onCreate() {
        // Nothing to set up, because the folder is resolved per request from getContext(); true
        // reports a successful start.
        return true;
    }

    /** The file a URI names; only files directly inside the shared folder are served. */
    private java.io.File fileFor(android.net.Uri uri) throws java.io.FileNotFoundException {
        // Segments come back decoded, so "/shared/a%20b.apk" gives ["shared", "a b.apk"]. More or
        // fewer than two segments, or another first segment, is refused.
        java.util.List<String> seg = uri.getPathSegments();
        if (seg.size() != 2 || !SHARED_NAME.equals(seg.get(0)))
            throw new java.io.FileNotFoundException("Not a shared file: " + uri);
        java.io.File dir = new java.io.File(getContext().getFilesDir(), SHARED_NAME);
        java.io.File f = new java.io.File(dir, seg.get(1));
        try {
            // Canonical paths resolve "..", "." and symbolic links. A name that points anywhere
            // but directly inside the shared folder therefore gets another parent and is refused.
            // This check works even when the file does not exist.
            if (!f.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile()))
                throw new java.io.FileNotFoundException("Not a shared file: " + uri);
        } catch (java.io.IOException e) {
            // Path resolution failures are reported as FileNotFoundException, the only checked
            // exception openFile and fileFor declare.
            throw new java.io.FileNotFoundException(e.toString());
        }
        return f;
    }

    @Override
    public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
        // Only "r" or a null mode passes; "w", "rw" and "rwt" raise SecurityException before any
        // file is resolved.
        if (mode != null && !mode.equals("r"))
            throw new SecurityException("The shared files are read-only (mode " + mode + ")");
        // A refused URI fails in fileFor, and a name that passes but has no file fails in
        // ParcelFileDescriptor.open; both throw FileNotFoundException.
        return android.os.ParcelFileDescriptor.open(fileFor(uri), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(android.net.Uri uri) {
        String name = uri.getLastPathSegment();
        // Decided by the name alone, without checking that the file exists. Locale.ROOT keeps the
        // lowercasing independent of the device language, so "Update.APK" also gets the
        // package-archive type.
        if (name != null && name.toLowerCase(java.util.Locale.ROOT).endsWith(".apk"))
            return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    @Override
    public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        java.io.File f;
        try {
            f = fileFor(uri);
        } catch (java.io.FileNotFoundException e) {
            // A refused or malformed URI gives a null cursor instead of an exception.
            return null;
        }
        // Unknown requested columns are dropped, so a projection of {SIZE, "other"} gives a
        // one-column cursor.
        String[] cols = projection == null ? COLUMNS : projection;
        java.util.ArrayList<String> names = new java.util.ArrayList<String>();
        java.util.ArrayList<Object> values = new java.util.ArrayList<Object>();
        for (String c : cols) {
            if (android.provider.OpenableColumns.DISPLAY_NAME.equals(c)) {
                names.add(c);
                values.add(f.getName());
            } else if (android.provider.OpenableColumns.SIZE.equals(c)) {
                names.add(c);
                // length() is 0 for a file that does not exist, so query reports size 0 instead of
                // failing.
                values.add(f.length());
            }
        }
        // There is always exactly one row, with values in the same order as names.
        android.database.MatrixCursor cursor = new android.database.MatrixCursor(names.toArray(new String[0]), 1);
        cursor.addRow(values.toArray());
        return cursor;
    }

    @Override
    public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
        // Every mutating call throws, so the provider offers reads only.
        throw new UnsupportedOperationException("The shared files are read-only");
    }

    @Override
    public int delete(android.net.Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The shared files are read-only");
    }

    @Override
    public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The shared files are read-only");
    }
}
}
