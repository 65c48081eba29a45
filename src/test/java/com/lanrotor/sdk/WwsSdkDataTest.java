/*
 * Checks the SDK's content provider and its helpers against a fresh database on each test:
 * inserts, updates, deletes and type lookups, both by table URI and by row URI. It also checks
 * that the provider refuses URIs it does not match, that an upgrade empties the table and leaves
 * it usable, and that ProviderDataDao writes its user object into the provider's columns. A last
 * test covers the device id stored in shared preferences when no real one is available.
 */
package com.lanrotor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.lanrotor.sdk.dao.ProviderDataDao;
import com.lanrotor.sdk.data.WwsProviderTable;
import com.lanrotor.sdk.data.WwsProviderUserData;
import com.lanrotor.sdk.provider.WwsSdkDataProvider;
import com.lanrotor.sdk.util.WwsSdkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The provider that holds the logged-in user, and the stored device id.
 */
@RunWith(RobolectricTestRunner.class)
public class WwsSdkDataTest {

	private Application app;
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		// Runs before the application is fetched, so no singleton left by an earlier test carries
		// into this one.
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
	}

	/**
	 * Reads the first row only; the assertion fails the test if the query matched no row.
	 */
	private String value(Uri uri, String column) {
		try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			return cursor.getString(cursor.getColumnIndex(column));
		}
	}

	private int count(Uri uri) {
		try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
			return cursor.getCount();
		}
	}

	@Test
	public void providerKeepsRowsByTableAndById() {
		ContentValues values = new ContentValues();
		values.put(WwsProviderTable.KEY, "k");
		values.put(WwsProviderTable.VALUE, "v1");
		// Inserting on the table URI returns that URI with the new row id appended.
		Uri row = resolver.insert(WwsProviderTable.CONTENT_URI, values);
		Uri other = resolver.insert(WwsProviderTable.CONTENT_URI, values);
		// Removing the trailing "/digits" from the returned URI must give back the table URI.
		assertEquals(WwsProviderTable.CONTENT_URI, Uri.parse(row.toString().replaceAll("/\\d+$", "")));
		assertEquals("v1", value(row, WwsProviderTable.VALUE));
		// USERNAME was not supplied, so it reads back as an empty string, not null.
		assertEquals("", value(row, WwsProviderTable.USERNAME));
		// The two inserts used the same KEY, yet they make two rows.
		assertEquals(2, count(WwsProviderTable.CONTENT_URI));

		values.put(WwsProviderTable.VALUE, "v2");
		// Updating through a row URI touches only that row, so the count is 1 and the other row
		// keeps v1.
		assertEquals(1, resolver.update(row, values, null, null));
		assertEquals("v2", value(row, WwsProviderTable.VALUE));
		assertEquals("v1", value(other, WwsProviderTable.VALUE));

		assertEquals(1, resolver.delete(row, null, null));
		assertEquals(0, count(row));
		// One row remains after the delete by id, so deleting by table URI removes and reports
		// exactly 1.
		assertEquals(1, resolver.delete(WwsProviderTable.CONTENT_URI, null, null));
		assertEquals(0, count(WwsProviderTable.CONTENT_URI));
	}

	@Test
	public void providerTypesAndUnknownUris() {
		// Row 3 need not exist; getType only looks at the shape of the URI.
		Uri row = ContentUris.withAppendedId(WwsProviderTable.CONTENT_URI, 3);
		assertEquals(WwsProviderTable.CONTENT_TYPE, resolver.getType(WwsProviderTable.CONTENT_URI));
		assertEquals(WwsProviderTable.CONTENT_ITME_TYPE, resolver.getType(row));
		Uri unknown = Uri.parse("content://" + WwsProviderTable.AUTHORITY + "/other");
		assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
		// Insert accepts only the table URI; a row URI is refused.
		assertThrows(IllegalArgumentException.class, () -> resolver.insert(row, new ContentValues()));
	}

	@Test
	public void anUpgradeRecreatesTheDataTable() throws Exception {
		ContentValues values = new ContentValues();
		values.put(WwsProviderTable.KEY, "k");
		resolver.insert(WwsProviderTable.CONTENT_URI, values);
		// The helper is private, so reflection reaches it; onUpgrade is then called directly from
		// version 1 to 2.
		Field helper = WwsSdkDataProvider.class.getDeclaredField("mOpenHelper");
		helper.setAccessible(true);
		SQLiteOpenHelper database = (SQLiteOpenHelper) helper.get(
				resolver.acquireContentProviderClient(WwsProviderTable.AUTHORITY).getLocalContentProvider());
		database.onUpgrade(database.getWritableDatabase(), 1, 2);
		// The earlier row is gone after the upgrade, and the next insert still works.
		assertEquals(0, count(WwsProviderTable.CONTENT_URI));
		resolver.insert(WwsProviderTable.CONTENT_URI, values);
		assertEquals(1, count(WwsProviderTable.CONTENT_URI));
	}

	@Test
	public void daoUpdatesTheRowWithThatId() {
		WwsProviderUserData user = new WwsProviderUserData();
		user.setLogok("sid1");
		user.setUserName("player1");
		// In the freshly emptied table this first insert gets id 1, which the row URI below relies
		// on.
		new ProviderDataDao().setWwsSdkProviderData(app, "wws_login_ok", user);
		Uri row = ContentUris.withAppendedId(WwsProviderTable.CONTENT_URI, 1);
		assertEquals("player1", value(row, WwsProviderTable.USERNAME));

		user.setUserName("player2");
		new ProviderDataDao().updateWwsSdkProviderData(app, "1", "wws_login_ok", user);
		assertEquals("player2", value(row, WwsProviderTable.USERNAME));
		// The login value set with setLogok is stored in VALUE and stays as it was through the
		// update.
		assertEquals("sid1", value(row, WwsProviderTable.VALUE));
	}

	@Test
	public void withoutADeviceIdAStoredTimeStampStandsIn() {
		WwsSdkUtil util = WwsSdkUtil.getWwsSdkUtil(app);
		String imei = util.getIMEI(app);
		// With no device id available, a 10-digit time stamp stands in and is saved under wwsImei.
		assertEquals(10, imei.length());
		assertEquals(imei, util.getWwsSharedPreferences(app).getString("wwsImei", null));
		// The next call gives what is stored, not a new time stamp.
		util.getWwsSharedPreferences(app).edit().putString("wwsImei", "1500000000").commit();
		assertEquals("1500000000", util.getIMEI(app));
		// So it does without the phone-state permission.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		assertEquals("1500000000", util.getIMEI(app));
	}
}
