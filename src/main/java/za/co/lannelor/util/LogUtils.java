/*
 * Builds Android log tags from a string or a class's simple name, capping them at 23 characters;
 * the prefix is empty.
 */
package za.co.lannelor.util;

public abstract class LogUtils {
    private static final int MAX_LOG_TAG_LENGTH = 23;
    private static final String LOG_PREFIX = "";
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();

    /**
     * Builds a log tag, truncated to fit the maximum tag length.
     */
    public static String makeLogTag(String str) {
        // Overlong names are cut to 22 characters, one below the cap, so a 30-character name keeps
        // only its first 22.
        if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }

        return LOG_PREFIX + str;
    }

    public static String makeLogTag(Class cls) {
        return makeLogTag(cls.getSimpleName());
    }
}
