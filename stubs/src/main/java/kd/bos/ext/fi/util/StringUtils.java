// Stand-in for the Cosmic platform: string helpers of the finance extension
package kd.bos.ext.fi.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
