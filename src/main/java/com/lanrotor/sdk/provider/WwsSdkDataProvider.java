/*
 * Serves one SQLite table, wws_sdk_data, through Android's ContentProvider interface and matches
 * URIs into two cases: the whole table, or a single row by numeric id. onCreate only builds the
 * DatabaseHelper, and the database file is opened or created on the first getWritableDatabase or
 * getReadableDatabase call. Insert fills missing columns with defaults and timestamps. Query
 * applies a fixed column projection and orders rows newest-modified first by default. Each
 * successful write notifies observers of the changed URI.
 */
package com.lanrotor.sdk.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanrotor.sdk.data.WwsProviderTable;

import java.util.HashMap;

public class WwsSdkDataProvider extends ContentProvider {

	private static final String TAG = "wws.sdk";

	private static final String DATABASE_NAME = "wws_sdk_data.db";

	private static final int DATABASE_VERSION = 1;

	private static final String DATA_TABLE_NAME = "wws_sdk_data";

	/**
	 * Maps each column name a caller may project to itself; SQLiteQueryBuilder rejects a projected
	 * column that is not in this map.
	 */
	private static HashMap<String, String> sDataProjectionMap;

	/**
	 * Resolves incoming URIs to SDK_DATA or SDK_DATA_ID; any other URI gives NO_MATCH (-1) and
	 * reaches the default branches that throw.
	 */
	private static final UriMatcher sUriMatcher;

	/**
	 * Set in onCreate; every query, insert, update and delete gets its database from it.
	 */
	private DatabaseHelper mOpenHelper;

	private static final int SDK_DATA = 1;

	private static final int SDK_DATA_ID = 2;

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Creates the underlying database with table name and column names
		 * taken from the WwsProviderTable class.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			// Declaring _ID as INTEGER PRIMARY KEY makes it the SQLite rowid, so the row id
			// returned by insert equals _ID.
			db.execSQL("CREATE TABLE " + DATA_TABLE_NAME + "("
					+ WwsProviderTable._ID + " INTEGER PRIMARY KEY,"
					+ WwsProviderTable.KEY + " TEXT,"
					+ WwsProviderTable.VALUE + " TEXT,"
					+ WwsProviderTable.USERID + " TEXT,"
					+ WwsProviderTable.USERNAME + " TEXT,"
					+ WwsProviderTable.USERSEX + " TEXT,"
					+ WwsProviderTable.NICKNAME + " TEXT,"
					+ WwsProviderTable.AVATAR + " TEXT,"
					+ WwsProviderTable.CREATEDDATE + " INTEGER,"
					+ WwsProviderTable.MODIFIEDDATE + " INTEGER" + "); ");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and all its rows before recreating it empty.
			db.execSQL("DROP TABLE IF EXISTS " + DATA_TABLE_NAME);
			onCreate(db);
		}
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		// For the table URI, only the caller's where clause limits the delete, so a null where
		// deletes every row.
		switch (sUriMatcher.match(uri)) {
		case SDK_DATA:
			count = db.delete(DATA_TABLE_NAME, where, whereArgs);
			break;

		case SDK_DATA_ID:
			// For .../wws_sdk_data/7 the path segments are [wws_sdk_data, 7], so index 1 is the
			// id; the # pattern guarantees it is numeric.
			String dataId = uri.getPathSegments().get(1);

			// The caller's where is ANDed in parentheses; for example, id 7 with where key=? gives
			// _id=7 AND (key=?).
			count = db.delete(DATA_TABLE_NAME, WwsProviderTable._ID + "="
					+ dataId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
		default:
			Log.v(TAG, "Unknown URI " + uri);
			throw new IllegalArgumentException("Unnown URI" + uri);
		}
		// Notifies observers of the URI as given, even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Returns the directory MIME type for the table URI and the item type for a row URI.
	 */
	@Override
	public String getType(Uri uri) {
		String s;
		switch (sUriMatcher.match(uri)) {
		
		case SDK_DATA:
			s = WwsProviderTable.CONTENT_TYPE;
			break;
		case SDK_DATA_ID:
			s = WwsProviderTable.CONTENT_ITME_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return s;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Only the table URI accepts inserts; a row URI throws.
		if (sUriMatcher.match(uri) != SDK_DATA) {
			Log.v(TAG, "Unknown URI " + uri);
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		ContentValues values;
		// Copies the caller's values, so the defaults added below do not change the caller's
		// object.
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		Long now = Long.valueOf(System.currentTimeMillis());
		
		// Each column below is filled only when its key is absent, so values the caller sets
		// explicitly, including an explicit null, are kept.
		if (values.containsKey(WwsProviderTable.CREATEDDATE) == false) {
			values.put(WwsProviderTable.CREATEDDATE, now);
		}

		if (values.containsKey(WwsProviderTable.MODIFIEDDATE) == false) {
			values.put(WwsProviderTable.MODIFIEDDATE, now);
		}

		// A missing key falls back to the system's localized unknown-name string.
		if (values.containsKey(WwsProviderTable.KEY) == false) {
			Resources r = Resources.getSystem();
			values.put(WwsProviderTable.KEY,
					r.getString(android.R.string.unknownName));
		}

		if (values.containsKey(WwsProviderTable.VALUE) == false) {
			values.put(WwsProviderTable.VALUE, "");
		}

		if (values.containsKey(WwsProviderTable.USERID) == false) {
			values.put(WwsProviderTable.USERID, "");
		}

		if (values.containsKey(WwsProviderTable.USERNAME) == false) {
			values.put(WwsProviderTable.USERNAME, "");
		}

		if (values.containsKey(WwsProviderTable.USERSEX) == false) {
			values.put(WwsProviderTable.USERSEX, "");
		}

		if (values.containsKey(WwsProviderTable.NICKNAME) == false) {
			values.put(WwsProviderTable.NICKNAME, "");
		}

		if (values.containsKey(WwsProviderTable.AVATAR) == false) {
			values.put(WwsProviderTable.AVATAR, "");
		}
		

		SQLiteDatabase database = mOpenHelper.getWritableDatabase();
		// VALUE is passed as the null-column hack, which would let SQLite insert a row from empty
		// values, though the defaults above already fill every column.
		long rowId = database.insert(DATA_TABLE_NAME, WwsProviderTable.VALUE,
				values);

		// SQLiteDatabase.insert returns -1 on failure; a positive id yields the row URI, for
		// example id 12 gives .../wws_sdk_data/12.
		if (rowId > 0) {
			Uri dataUri = ContentUris.withAppendedId(
					WwsProviderTable.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(dataUri, null);
			return dataUri;
		}

		throw new SQLException("Failed to insert row into" + uri);
	}

	@Override
	public boolean onCreate() {
		// Only constructs the helper; no database I/O happens until a query or write asks for a
		// database.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
		case SDK_DATA:

			qb.setTables(DATA_TABLE_NAME);
			qb.setProjectionMap(sDataProjectionMap);

			break;

		case SDK_DATA_ID:
			qb.setTables(DATA_TABLE_NAME);
			qb.setProjectionMap(sDataProjectionMap);
			// Restricts the query to the row whose _ID is the numeric last path segment, combined
			// with any selection the caller passes.
			qb.appendWhere(WwsProviderTable._ID + "="
					+ uri.getPathSegments().get(1));
			break;
		default:
			Log.v(TAG, "Unknown URI " + uri);
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;
		// A null or empty sortOrder falls back to DEFAULT_SORT_ORDER, modified DESC.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = WwsProviderTable.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);
		// Registers the cursor for change notifications on this URI, so later notifyChange calls
		// on matching URIs can tell its observers to reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case SDK_DATA:
			// For the table URI, only the caller's where limits the update, so a null where
			// updates every row.
			count = db.update(DATA_TABLE_NAME, values, where, whereArgs);
			break;

		case SDK_DATA_ID:
			String dataId = uri.getPathSegments().get(1);

			// Builds the clause the same way as delete: the id condition, then the caller's where
			// ANDed in parentheses.
			count = db.update(DATA_TABLE_NAME, values, WwsProviderTable._ID
					+ "=" + dataId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
		default:
			Log.v(TAG, "Unknown URI " + uri);
			throw new IllegalArgumentException("Unknow URI " + uri);
		}
		// Notifies observers of the URI as given, even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	static {
		// wws_sdk_data matches the whole table and wws_sdk_data/# matches one row by numeric id;
		// other paths are left unmatched.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(WwsProviderTable.AUTHORITY, "wws_sdk_data", SDK_DATA);
		sUriMatcher.addURI(WwsProviderTable.AUTHORITY, "wws_sdk_data/#",
				SDK_DATA_ID);

		// Identity mapping for all ten columns, so each of them can be projected by its own name.
		sDataProjectionMap = new HashMap<String, String>();
		sDataProjectionMap.put(WwsProviderTable._ID, WwsProviderTable._ID);
		sDataProjectionMap.put(WwsProviderTable.KEY, WwsProviderTable.KEY);
		sDataProjectionMap.put(WwsProviderTable.VALUE, WwsProviderTable.VALUE);
		sDataProjectionMap.put(WwsProviderTable.USERID, WwsProviderTable.USERID);
		sDataProjectionMap.put(WwsProviderTable.USERNAME, WwsProviderTable.USERNAME);
		sDataProjectionMap.put(WwsProviderTable.USERSEX, WwsProviderTable.USERSEX);
		sDataProjectionMap.put(WwsProviderTable.NICKNAME, WwsProviderTable.NICKNAME);
		sDataProjectionMap.put(WwsProviderTable.AVATAR, WwsProviderTable.AVATAR);
		sDataProjectionMap.put(WwsProviderTable.CREATEDDATE,
				WwsProviderTable.CREATEDDATE);
		sDataProjectionMap.put(WwsProviderTable.MODIFIEDDATE,
				WwsProviderTable.MODIFIEDDATE);
		
	}
}
