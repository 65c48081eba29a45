package com.lanrotor.sdk.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for WwsSdkDataProvider: authority, URIs, MIME types and column names. The column names
 * must match the CREATE TABLE statement in the provider's DatabaseHelper.
 */
public class WwsProviderTable implements BaseColumns {
	/**
	 * ProviderDataDao hard-codes this same authority in its item URI, so changing it here breaks
	 * that URI.
	 */
	public static final String AUTHORITY = "com.lanrotor.sdk.provider.wwsdata";

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/wwsSdkDatas";

	public static final String CONTENT_ITME_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/wwsSdkData";

	/**
	 * The content:// style URL for this table
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + "wws_sdk_data");

	/**
	 * The provider uses this when a query passes no sort order; it must name an existing column,
	 * here MODIFIEDDATE.
	 */
	public static final String DEFAULT_SORT_ORDER = "modified DESC";

	/**
	 * The key of the data
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String KEY = "key";

	/**
	 * The value of the data
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String VALUE = "value";

	/**
	 * The user's id
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String USERID = "userid";

	/**
	 * The user's name
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String USERNAME = "username";

	/**
	 * The user's sex
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String USERSEX = "usersex";

	/**
	 * The user's nickname
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String NICKNAME = "nickname";

	/**
	 * The user's avatar
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String AVATAR = "avatar";
	
	/**
	 * The timestamp for when the row was created
	 * <P>
	 * Type: INTEGER (long from System.currentTimeMillis())
	 * </P>
	 */
	public static final String CREATEDDATE = "created";

	/**
	 * The timestamp for when the row was last modified
	 * <P>
	 * Type: INTEGER (long from System.currentTimeMillis())
	 * </P>
	 */
	public static final String MODIFIEDDATE = "modified";
}
