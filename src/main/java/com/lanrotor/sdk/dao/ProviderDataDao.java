/*
 * Reads and writes user rows in the wws_sdk_data content provider through the context's
 * ContentResolver, building ContentValues from a WwsProviderUserData object. Inserts go to the
 * table URI, while updates go to a row URI ending in the row id, so the id must come from an
 * earlier read. Reads return every row as WwsProviderData objects and copy only non-null columns.
 * Resolver exceptions are printed and swallowed, so callers get no failure signal.
 */
package com.lanrotor.sdk.dao;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanrotor.sdk.data.WwsProviderData;
import com.lanrotor.sdk.data.WwsProviderTable;
import com.lanrotor.sdk.data.WwsProviderUserData;

import java.util.ArrayList;
import java.util.List;

public class ProviderDataDao {

	/**
	 * Overwrites the row addressed by ID with the given key and user fields and stamps a new
	 * modified time; the created time of the row is left as it was.
	 */
	public void updateWwsSdkProviderData(Context context, String ID,
			String key, WwsProviderUserData wwsProviderUserData) {

		Long now = Long.valueOf(System.currentTimeMillis());

		ContentValues values = new ContentValues();
		values.put(WwsProviderTable.MODIFIEDDATE, now);
		values.put(WwsProviderTable.KEY, key);

		// The VALUE column holds the login state returned by getLogok.
		values.put(WwsProviderTable.VALUE, wwsProviderUserData.getLogok());

		values.put(WwsProviderTable.USERID, wwsProviderUserData.getUserId());
		values.put(WwsProviderTable.USERNAME, wwsProviderUserData.getUserName());
		values.put(WwsProviderTable.USERSEX, wwsProviderUserData.getSex());
		values.put(WwsProviderTable.NICKNAME, wwsProviderUserData.getNickName());
		values.put(WwsProviderTable.AVATAR, wwsProviderUserData.getAvatar());

		Uri CONTENT_URI_ID = Uri
				.parse("content://com.lanrotor.sdk.provider.wwsdata/wws_sdk_data"
						+ "/" + ID);

		try {
			context.getContentResolver().update(CONTENT_URI_ID, values, null,
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Inserts a new row without timestamps, so the provider fills both created and modified with
	 * the current time. The key column has no uniqueness rule, so a repeated key adds another row.
	 */
	public void setWwsSdkProviderData(Context context, String key,
			WwsProviderUserData wwsProviderUserData) {
		ContentValues values = new ContentValues();

		values.put(WwsProviderTable.KEY, key);

		values.put(WwsProviderTable.VALUE, wwsProviderUserData.getLogok());

		values.put(WwsProviderTable.USERID, wwsProviderUserData.getUserId());

		values.put(WwsProviderTable.USERNAME, wwsProviderUserData.getUserName());
		values.put(WwsProviderTable.USERSEX, wwsProviderUserData.getSex());

		values.put(WwsProviderTable.NICKNAME, wwsProviderUserData.getNickName());
		values.put(WwsProviderTable.AVATAR, wwsProviderUserData.getAvatar());

		try {
			context.getContentResolver().insert(
					WwsProviderTable.CONTENT_URI, values);
		} catch (Exception e) {
			e.printStackTrace();
		}

		values.clear();
	}

	/**
	 * Queries every projected column of every row; no sort order is passed, so the provider orders
	 * rows by modified time, newest first.
	 */
	public List<WwsProviderData> getWwsSdkProviderData(Context context) {
		Cursor cur = null;
		List<WwsProviderData> wwsSdkDatas = new ArrayList<WwsProviderData>();
		String[] projection = new String[] { WwsProviderTable._ID,
				WwsProviderTable.KEY, WwsProviderTable.VALUE,
				WwsProviderTable.USERID, WwsProviderTable.USERNAME,
				WwsProviderTable.USERSEX, WwsProviderTable.NICKNAME,
				WwsProviderTable.AVATAR, WwsProviderTable.CREATEDDATE,
				WwsProviderTable.MODIFIEDDATE };
		Uri myUri = WwsProviderTable.CONTENT_URI;
		try {
			// The cast requires an Activity context; any other Context throws ClassCastException,
			// which is caught here, leaving cur null and the result empty.
			cur = ((Activity) context).managedQuery(myUri, projection, null,
					null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty table or a failed query yields an empty list, never null.
		if (cur != null && cur.moveToFirst()) {
			do {
				WwsProviderData sdkData = new WwsProviderData();

				String id = cur.getString(cur.getColumnIndex(WwsProviderTable._ID));
				String key = cur.getString(cur.getColumnIndex(WwsProviderTable.KEY));
				String value = cur.getString(cur.getColumnIndex(WwsProviderTable.VALUE));
				String userId = cur.getString(cur.getColumnIndex(WwsProviderTable.USERID));
				String userName = cur.getString(cur.getColumnIndex(WwsProviderTable.USERNAME));
				String userSex = cur.getString(cur.getColumnIndex(WwsProviderTable.USERSEX));
				String nickName = cur.getString(cur.getColumnIndex(WwsProviderTable.NICKNAME));
				String avatar = cur.getString(cur.getColumnIndex(WwsProviderTable.AVATAR));

				// A null column leaves the matching WwsProviderData field at its default instead
				// of setting null.
				if (id != null) {
					sdkData.setId(id);
				}

				if (key != null) {
					sdkData.setKey(key);
				}

				if (value != null) {

					sdkData.setValue(value);
				}

				if (userId != null) {
					sdkData.setUserID(userId);
				}

				if (userName != null) {
					sdkData.setUserName(userName);
				}

				if (userSex != null) {
					sdkData.setUserSex(userSex);
				}

				if (nickName != null) {
					sdkData.setNickeName(nickName);
				}

				if (avatar != null) {
					sdkData.setAvatar(avatar);
				}

				wwsSdkDatas.add(sdkData);

			} while (cur.moveToNext());

		}

		return wwsSdkDatas;

	}

}
