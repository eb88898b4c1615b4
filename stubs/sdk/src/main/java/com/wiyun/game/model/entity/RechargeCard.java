package com.wiyun.game.model.entity;

/**
 * Stand-in for the game network SDK's recharge card type; not the real class.
 */
public class RechargeCard {
	private String cardType;
	private String name;
	private int rate;

	public RechargeCard(String cardType, String name, int rate) {
		this.cardType = cardType;
		this.name = name;
		this.rate = rate;
	}

	public String getCardType() {
		return cardType;
	}

	public String getName() {
		return name;
	}

	public int getRate() {
		return rate;
	}
}
