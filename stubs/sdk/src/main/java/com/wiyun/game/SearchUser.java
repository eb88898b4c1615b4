package com.wiyun.game;

/**
 * Stand-in for the game network SDK's user search (import friends) screen: shows its name only; not the real screen.
 */
public class SearchUser extends StandInScreen {
}
