package com.wiyun.game;

/**
 * Stand-in for the game network SDK's challenge detail screen: shows its name only; not the real screen.
 */
public class ChallengeDetail extends StandInScreen {
}
