package com.wiyun.game;

/**
 * Stand-in for the game network SDK's switch account screen: shows its name only; not the real screen.
 */
public class SwitchAccount extends StandInScreen {
}
