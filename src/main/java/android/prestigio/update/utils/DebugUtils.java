/*
 * Holds a single compile-time debug flag, set to true.
 */
package android.prestigio.update.utils;

public class DebugUtils {

    public static final boolean IS_DEBUG = true;

}
