package com.talrabex.insight.server;

/**
 * Stand-in for the legacy Insight server library's global debug logger. Messages carry a level;
 * a message is written to standard error when its level is at or below the current debug level.
 * Level 0 (the default) writes nothing.
 */
public class Debug {

    /** Level of messages written by debugOut(String). */
    public static final int DEFAULT_MESSAGE_LEVEL = 3;

    protected static volatile int debugLevel = 0;

    public static int getDebugLevel() {
        return debugLevel;
    }

    public static void setDebugLevel(int level) {
        debugLevel = level;
    }

    public static void debugOut(String message) {
        debugOut(message, DEFAULT_MESSAGE_LEVEL);
    }

    public static void debugOut(String message, int level) {
        if (level <= debugLevel) {
            System.err.println("[insight " + level + "] " + message);
        }
    }
}
