package com.wiyun.game;

/**
 * Stand-in for the game network SDK's privacy and other settings screen: shows its name only; not the real screen.
 */
public class PrivacyAndOtherSettings extends StandInScreen {
}
