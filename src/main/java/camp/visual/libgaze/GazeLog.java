/*
 * Gaze calls these static tag-and-varargs logging methods; callers still build their message
 * arguments, such as concatenated strings, before each call ignores them.
 */
package camp.visual.libgaze;

// Logging is disabled; all methods are no-ops.
public class GazeLog {
    public static void logVerbose(String tag, Object... message) {
    }

    public static void logDebug(String tag, Object... message) {
    }

    public static void logInfo(String tag, Object... message) {
    }

    public static void logWarning(String tag, Object... message) {
    }

    public static void logError(String tag, Object... message) {
    }
}
