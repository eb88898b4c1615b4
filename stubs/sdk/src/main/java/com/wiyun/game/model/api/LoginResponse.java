package com.wiyun.game.model.api;

/** Stand-in for the game network SDK's login answer: the new session key, the account and the server's sync version; not the real SDK. */
public class LoginResponse {
	private String sessionKey, syncVersion;
	private UserInfo user;

	public LoginResponse(String sessionKey, UserInfo user, String syncVersion) {
		this.sessionKey = sessionKey;
		this.user = user;
		this.syncVersion = syncVersion;
	}

	public String getSessionKey() { return sessionKey; }
	public String getSyncVersion() { return syncVersion; }
	public String getUserId() { return user.getId(); }
	public String getUsername() { return user.getName(); }
	public String getAvatarUrl() { return user.getAvatarUrl(); }
	public String getDescription() { return user.getDescription(); }
	public int getHonor() { return user.getHonor(); }
	public int getAppCount() { return user.getAppCount(); }
	public int getFriendCount() { return user.getFriendCount(); }
	public int getExperience() { return user.getExperience(); }
	public int getCoins() { return user.getCoins(); }
	public boolean isFemale() { return user.isFemale(); }
}
