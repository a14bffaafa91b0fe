package app.remote.obfuscated;

/**
 * The level scale that LogUtil.log documents: DEBUG 1, INFO 2, WARN 3, ERROR 4.
 */
public final class LogLevelUtil {

    /**
     * Position of a LogUtil level on that scale; the levels are numbered in scale order, so a level
     * is its own ordinal.
     */
    public static int ordinal(int level) {
        return level;
    }
}
