package com.wiyun.game.model.entity;

/**
 * Stand-in for the game network SDK's challenge result (outcome -1 loss, 0 tie, 1 win, 2 rejected, for the receiver); not the real class.
 */
public class ChallengeResult {
	private int outcome;

	public ChallengeResult(int outcome) {
		this.outcome = outcome;
	}

	public int getOutcome() {
		return outcome;
	}
}
