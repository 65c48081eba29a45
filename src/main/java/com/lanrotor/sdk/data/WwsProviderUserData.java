package com.lanrotor.sdk.data;

/**
 * The logged-in user, as the login screen saves it and WwsSdkUtil hands it to the game.
 */
public class WwsProviderUserData {
	/** The sid of the login. */
	private String logok;
	private String nickName;
	private String userId;
	private String sex;
	private String userName;
	private String avatar;

	/**
	 * logok holds the sid; the next login screen sends it back as its sid parameter, as
	 * WwsLoginActivityTest checks.
	 */
	public String getLogok() {
		return logok;
	}

	public void setLogok(String logok) {
		this.logok = logok;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
