/*
 * Each getValue and setValue opens the database through SQLiteOpenHelper, runs one statement and
 * closes it again. The database file takes the same name as its table, and the table is created on
 * first open.
 */
package com.milarel.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * String values kept under string keys across starts, in one SQLite table.
 */
public class PropertiesDB extends SQLiteOpenHelper {
	private static final String TABLE_NAME = "PropertiesDB";
	private static final int DATABASE_VERSION = 1;

	public PropertiesDB(Context context) {
		super(context, TABLE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The key is the primary key, so it holds at most one row per key.
		db.execSQL("create table " + TABLE_NAME + "( key TEXT primary key, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public String getValue(String key, String defaultValue) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, new String[] { "value" }, "key = ?", new String[] { key }, null, null, null);
		// An unknown key leaves the cursor empty, and moveToFirst then returns false.
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		db.close();
		// A missing row and a stored null both give defaultValue.
		return value == null ? defaultValue : value;
	}

	public void setValue(String key, String value) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		// replace deletes any row with the same key before inserting, so setting a key twice keeps
		// only the latest value.
		db.replace(TABLE_NAME, null, values);
		db.close();
	}
}
