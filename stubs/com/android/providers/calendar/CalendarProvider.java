/*
 * Stand-in for the device's calendar provider (content://com.android.calendar), which Robolectric
 * does not have. Tests register it for that authority. It keeps calendars (_id,
 * calendar_displayName) and events (calendar_id, title, begin, end, allDay) inserted through the
 * ContentResolver in an in-memory SQLite database, and answers the two queries the app makes:
 * calendars, and instances/when/BEGIN/END with the events of that window.
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class CalendarProvider extends ContentProvider {
	private static final long DAY = 24L * 60 * 60 * 1000;
	/** Julian day number of 1970-01-01. */
	private static final long EPOCH_JULIAN_DAY = 2440588;
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
				+ " begin INTEGER, end INTEGER, allDay INTEGER, startDay INTEGER, startMinute INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.size() == 1 && path.get(0).equals("calendars")) {
			return db.query("calendars", projection, selection, selectionArgs, null, null, sortOrder);
		}
		if (path.size() == 4 && path.get(0).equals("instances") && path.get(1).equals("when")) {
			// the events that overlap the window from BEGIN to END
			String window = "begin <= ? AND end >= ?";
			String where = selection == null ? window : "(" + selection + ") AND " + window;
			int given = selectionArgs == null ? 0 : selectionArgs.length;
			String[] args = Arrays.copyOf(selectionArgs == null ? new String[0] : selectionArgs, given + 2);
			args[given] = path.get(3);
			args[given + 1] = path.get(2);
			return db.query("events", projection, where, args, null, null, sortOrder);
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPathSegments().get(0);
		if (table.equals("events")) {
			// An instance's start day and minute are local time, an all-day event's are UTC.
			long begin = values.getAsLong("begin");
			boolean allDay = values.getAsInteger("allDay") != 0;
			long local = begin + (allDay ? 0 : TimeZone.getDefault().getOffset(begin));
			values.put("startDay", Math.floorDiv(local, DAY) + EPOCH_JULIAN_DAY);
			values.put("startMinute", Math.floorMod(local, DAY) / 60000);
		} else if (!table.equals("calendars")) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app deletes nothing from the calendar");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app changes nothing in the calendar");
	}
}
