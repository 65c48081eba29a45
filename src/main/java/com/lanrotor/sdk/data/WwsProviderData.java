/*
 * Holds one row of data: a key and value, plus a user's id, name, sex, nickname and avatar. Each
 * field is set and read on its own, with no checks or defaults.
 */
package com.lanrotor.sdk.data;

/**
 * One row of WwsSdkDataProvider.
 */
public class WwsProviderData {
	/**
	 * id has a setter but no getter, so it can be written here but never read back from this
	 * object.
	 */
	private String id;
	private String key;
	private String value;
	private String userID;
	private String userName;
	private String userSex;
	private String nickeName;
	private String avatar;

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserSex() {
		return userSex;
	}

	public void setUserSex(String userSex) {
		this.userSex = userSex;
	}

	public String getNickeName() {
		return nickeName;
	}

	public void setNickeName(String nickeName) {
		this.nickeName = nickeName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
