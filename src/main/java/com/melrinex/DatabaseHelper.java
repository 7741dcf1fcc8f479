/*
 * Creates the SQLite schema for events and users, and hands out one shared writable database.
 * getDatabase opens the database on its first call and caches it in a static field. Later callers
 * get that same connection, and the context they pass is not used.
 */
package com.melrinex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {
	
	public static SQLiteDatabase database = null;
	public static String DB_NAME = "melrinex";
	public static String TABLE_EVENTS = "events";
	public static String TABLE_USERS = "users";
	
	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, 4);
	}
	
	public static SQLiteDatabase getDatabase(Context context) {
		if (database == null) {
			DatabaseHelper dbHelper = new DatabaseHelper(context);
			database = dbHelper.getWritableDatabase();
		}
		return database;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Events link to users through contact_id. event_date_sort is the column the events list
		// is ordered by, while event_date holds the text that is shown.
		String create_query = "create table " + TABLE_EVENTS + " (id integer" + ",contact_id integer" + ",event_name text" + ",event_type text" + ",event_date text" + ",event_date_sort text" + ",event_access text" + ",video_sent integer" + ",is_for_me integer" + ",answer_video text" + ",event_avatar text" + ",video_visible integer" +",generated_video text" + ",video text" + ");";
		db.execSQL(create_query);
		create_query = "create table " + TABLE_USERS + " (contact_id integer" + ",avatar text" + ");";
		db.execSQL(create_query);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
