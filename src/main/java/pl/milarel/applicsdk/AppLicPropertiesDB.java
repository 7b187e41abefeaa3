/*
 * Stores string values as key/value rows in one SQLite table, keyed by AppLicProperties names.
 * Each read or write opens the database, runs one query or one transaction and closes it again.
 * setValue picks insert or update by reading first.
 */
package pl.milarel.applicsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class AppLicPropertiesDB extends SQLiteOpenHelper {	
	private static final String TABLE_NAME = "AppLicPropDB";
	private static final int DATABASE_VERSION = 1;

	public AppLicPropertiesDB(Context context) {
		// The same constant names both the database file and its only table.
		super(context, TABLE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String createTableSql = "create table " + TABLE_NAME + "( id integer primary key AUTOINCREMENT, key TEXT, value TEXT)";
		db.execSQL(createTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public String getValue(AppLicProperties key) {
		String output = null;

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME, new String[] { "key", "value" }, "key = ?", new String[] { key.name() }, null, null, null);

		if (!cursor.moveToFirst()) {
			db.close();
			return output;
		} else {
			// Column 1 is value in the key, value projection; if several rows share a key, the
			// first row the cursor returns wins.
			output = cursor.getString(1);
			db.close();
			return output;
		}
	}
	
	public String getValue(AppLicProperties key, String defaultValue) {
		String value = getValue(key);
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}

	public void setValue(AppLicProperties key, String value) {
		// A stored null reads the same as a missing key, so setting a key whose value is null
		// inserts another row rather than updating.
		if (getValue(key) == null) {
			insertValue(key, value);
		} else {
			updateValue(key, value);
		}
	}

	private void updateValue(AppLicProperties key, String value) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("key", key.name());
		values.put("value", value);

		db.beginTransaction();
		// Rewrites every row that has this key.
		db.update(TABLE_NAME, values, "key = ?", new String[] { key.name() });
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	private void insertValue(AppLicProperties key, String value) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("key", key.name());
		values.put("value", value);

		db.beginTransaction();
		db.insert(TABLE_NAME, "value", values);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
}
