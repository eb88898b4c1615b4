package com.wiyun.game;

/**
 * Stand-in for the game network SDK's recharge history screen: shows its name only; not the real screen.
 */
public class RechargeHistory extends StandInScreen {
}
