package com.zalrolio.launcher.other;

/** The player name the launcher hands to the game, kept for this process. */
public final class Preferences {

    private static String nick = "";

    private Preferences() {
    }

    public static void setNick(String value) {
        nick = value == null ? "" : value;
    }
}
