/*
 * Holds a process-wide count that AuthGuardActivity raises in onResume and lowers in onPause.
 */
package com.welvizo.MR;

public class ActivityCounter {

    private static final String tag = ActivityCounter.class.getSimpleName();
    private static int openCount = 0;

    public static void incrementOpen() {
        openCount++;
    }

    public static void decrementOpen() {
        openCount--;
    }
}
