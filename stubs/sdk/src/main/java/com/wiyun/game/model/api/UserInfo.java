package com.wiyun.game.model.api;

import java.io.Serializable;

/** Stand-in for the game network SDK's user record (also the local player, WiGame.myself); not the real SDK. */
public class UserInfo implements Serializable {
	private String id, name, avatarUrl, description;
	private int honor, coins, appCount, status, friendCount, experience;
	private int pendingFriendCount, pendingSharingCount, unreadMessageCount, pendingChallengeCount, appPendingChallengeCount, noticeCount;
	private double latitude, longitude;
	private boolean female;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getAvatarUrl() { return avatarUrl; }
	public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public int getHonor() { return honor; }
	public void setHonor(int honor) { this.honor = honor; }
	public int getCoins() { return coins; }
	public void setCoins(int coins) { this.coins = coins; }
	public int getAppCount() { return appCount; }
	public void setAppCount(int appCount) { this.appCount = appCount; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public int getFriendCount() { return friendCount; }
	public void setFriendCount(int friendCount) { this.friendCount = friendCount; }
	public int getExperience() { return experience; }
	public void setExperience(int experience) { this.experience = experience; }
	public int getPendingFriendCount() { return pendingFriendCount; }
	public void setPendingFriendCount(int count) { pendingFriendCount = count; }
	public int getPendingSharingCount() { return pendingSharingCount; }
	public void setPendingSharingCount(int count) { pendingSharingCount = count; }
	public int getUnreadMessageCount() { return unreadMessageCount; }
	public void setUnreadMessageCount(int count) { unreadMessageCount = count; }
	public int getPendingChallengeCount() { return pendingChallengeCount; }
	public void setPendingChallengeCount(int count) { pendingChallengeCount = count; }
	public int getAppPendingChallengeCount() { return appPendingChallengeCount; }
	public void setAppPendingChallengeCount(int count) { appPendingChallengeCount = count; }
	public int getNoticeCount() { return noticeCount; }
	public void setNoticeCount(int count) { noticeCount = count; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public boolean isFemale() { return female; }
	public void setFemale(boolean female) { this.female = female; }
}
