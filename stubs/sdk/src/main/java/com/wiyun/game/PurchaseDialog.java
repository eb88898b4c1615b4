package com.wiyun.game;

/**
 * Stand-in for the game network SDK's purchase dialog screen: shows its name only; not the real screen.
 */
public class PurchaseDialog extends StandInScreen {
}
