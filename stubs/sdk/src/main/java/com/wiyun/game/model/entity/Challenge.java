package com.wiyun.game.model.entity;

/**
 * Stand-in for the game network SDK's challenge; not the real class.
 */
public class Challenge {
	private String id;
	private String challengerId;
	private String challengerName;
	private String description;
	private int bid;
	private String portraitUrl;
	private int portraitOption;

	public Challenge(String id, String challengerId, String challengerName, String description, int bid, String portraitUrl, int portraitOption) {
		this.id = id;
		this.challengerId = challengerId;
		this.challengerName = challengerName;
		this.description = description;
		this.bid = bid;
		this.portraitUrl = portraitUrl;
		this.portraitOption = portraitOption;
	}

	public String getId() {
		return id;
	}

	public String getChallengerId() {
		return challengerId;
	}

	public String getChallengerName() {
		return challengerName;
	}

	public String getDescription() {
		return description;
	}

	public int getBid() {
		return bid;
	}

	public String getPortraitUrl() {
		return portraitUrl;
	}

	public int getPortraitOption() {
		return portraitOption;
	}
}
