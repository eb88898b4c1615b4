package com.wiyun.game.model.entity;

/**
 * Stand-in for the game network SDK's order status: paid, pending or unpaid; not the real class.
 */
public class RechargeResult {
	public static final int UNPAID = 0;
	public static final int PAID = 1;
	public static final int PENDING = 2;

	private int status;

	public RechargeResult(int status) {
		this.status = status;
	}

	public boolean isSuccess() {
		return status == PAID;
	}

	public boolean isFailed() {
		return status == UNPAID;
	}
}
