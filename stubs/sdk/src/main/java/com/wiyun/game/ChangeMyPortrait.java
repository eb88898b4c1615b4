package com.wiyun.game;

/**
 * Stand-in for the game network SDK's change portrait screen: shows its name only; not the real screen.
 */
public class ChangeMyPortrait extends StandInScreen {
}
