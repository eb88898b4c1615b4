package com.wiyun.game;

/**
 * Stand-in for the game network SDK's account retrieval screen: shows its name only; not the real screen.
 */
public class AccountRetrieval extends StandInScreen {
}
