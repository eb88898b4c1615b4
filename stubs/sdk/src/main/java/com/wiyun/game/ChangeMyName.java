package com.wiyun.game;

/**
 * Stand-in for the game network SDK's change name screen: shows its name only; not the real screen.
 */
public class ChangeMyName extends StandInScreen {
}
