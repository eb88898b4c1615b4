package com.wiyun.game.model.entity;

/**
 * Stand-in for the game network SDK's game (app) info shown in challenge rows; not the real class.
 */
public class AppInfo {
	private String id;
	private String appId;
	private String name;
	private String iconUrl;

	public AppInfo(String id, String appId, String name, String iconUrl) {
		this.id = id;
		this.appId = appId;
		this.name = name;
		this.iconUrl = iconUrl;
	}

	public String getId() {
		return id;
	}

	public String getAppId() {
		return appId;
	}

	public String getName() {
		return name;
	}

	public String getIconUrl() {
		return iconUrl;
	}
}
