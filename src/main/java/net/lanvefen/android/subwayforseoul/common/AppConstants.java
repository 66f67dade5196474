package net.lanvefen.android.subwayforseoul.common;

/**
 * App-wide switches and vibration patterns. A pattern alternates wait and vibrate times in ms,
 * starting with a wait.
 */
public class AppConstants {
    /** Turns on logcat output and debug toasts in AppUtils.log. */
    public static final boolean DEBUG = false;

    /** Short double buzz when the find-start dialog opens. */
    public static final long[] vibratePattern = {0, 200, 100, 200};

    /** Arrival patterns; StationFindFragment plays one of them at random. */
    public static final long[][] VIBRATE_PATTERNS = {
            {0, 1000, 500, 1000, 500, 1000},
            {0, 500, 200, 500, 200, 500, 200, 500},
            {0, 300, 100, 300, 100, 300, 600, 1500}
    };

    /** Single short buzz when a slider is unlocked. */
    public static final long[] VIBRATE_UNLOCK = {0, 100};
}
