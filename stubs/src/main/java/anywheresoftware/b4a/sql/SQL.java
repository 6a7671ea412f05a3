// Stand-in for the B4A runtime class anywheresoftware.b4a.sql.SQL, written from this project's
// callers: an SQLite database file through android.database.sqlite, with parameterized statements.
package anywheresoftware.b4a.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.objects.collections.List;

public class SQL {
	private SQLiteDatabase db;

	/** Opens (and, if createIfNecessary, creates) the database file dir/fileName. */
	public void Initialize(String dir, String fileName, boolean createIfNecessary) {
		java.io.File f = new java.io.File(dir, fileName);
		int flags = SQLiteDatabase.OPEN_READWRITE;
		if (createIfNecessary)
			flags |= SQLiteDatabase.CREATE_IF_NECESSARY;
		db = SQLiteDatabase.openDatabase(f.getPath(), null, flags);
	}

	public boolean IsInitialized() {
		return db != null && db.isOpen();
	}

	private SQLiteDatabase db() {
		if (db == null)
			throw new RuntimeException("Object should first be initialized (SQL).");
		return db;
	}

	public void Close() {
		if (db != null && db.isOpen())
			db.close();
	}

	public void ExecNonQuery(String statement) {
		db().execSQL(statement);
	}

	/** Runs a statement with its ? parameters bound from args (strings, numbers, booleans, byte arrays, null). */
	public void ExecNonQuery2(String statement, List args) {
		SQLiteStatement st = db().compileStatement(statement);
		try {
			if (args != null && args.IsInitialized()) {
				for (int i = 0; i < args.getSize(); i++)
					bind(st, i + 1, args.Get(i));
			}
			st.execute();
		} finally {
			st.close();
		}
	}

	private static void bind(SQLiteStatement st, int index, Object o) {
		if (o instanceof AbsObjectWrapper)
			o = ((AbsObjectWrapper<?>) o).getObjectOrNull();
		if (o == null)
			st.bindNull(index);
		else if (o instanceof byte[])
			st.bindBlob(index, (byte[]) o);
		else if (o instanceof Double || o instanceof Float)
			st.bindDouble(index, ((Number) o).doubleValue());
		else if (o instanceof Number)
			st.bindLong(index, ((Number) o).longValue());
		else if (o instanceof Boolean)
			st.bindLong(index, ((Boolean) o) ? 1 : 0);
		else
			st.bindString(index, String.valueOf(o));
	}

	public Cursor ExecQuery2(String query, String[] stringArgs) {
		return db().rawQuery(query, stringArgs);
	}

	/** The first column of the first row as text, or null when there is no row. */
	public String ExecQuerySingleResult2(String query, String[] stringArgs) {
		Cursor c = db().rawQuery(query, stringArgs);
		try {
			if (!c.moveToFirst() || c.getColumnCount() == 0)
				return null;
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	/** A query result: NextRow moves to the next row, GetBlob2 reads a column. */
	public static class ResultSetWrapper extends AbsObjectWrapper<Cursor> {
		public boolean NextRow() {
			return getObject().moveToNext();
		}

		public byte[] GetBlob2(int index) {
			return getObject().getBlob(index);
		}

		public void Close() {
			getObject().close();
		}
	}
}
