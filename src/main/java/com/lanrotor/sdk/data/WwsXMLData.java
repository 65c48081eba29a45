/*
 * Holds the game's settings as plain strings: channel, test, v, game name and server id. Each
 * field is set and read on its own; nothing here parses them or supplies defaults.
 */
package com.lanrotor.sdk.data;

/**
 * The game's settings from assets/wwsdata.xml.
 */
public class WwsXMLData {
	private String channel;
	private String test;
	private String v;
	private String gameName;
	private String serverId;

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getTest() {
		return test;
	}

	public void setTest(String test) {
		this.test = test;
	}

	public String getV() {
		return v;
	}

	public void setV(String v) {
		this.v = v;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
}
