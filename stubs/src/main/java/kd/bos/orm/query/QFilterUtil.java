/*
 * Stand-in for the platform's filter helpers.
 */
package kd.bos.orm.query;

public final class QFilterUtil {

    private QFilterUtil() {
    }

    public static boolean isNumber(Class<?> type) {
        return Number.class.isAssignableFrom(type) || type == int.class || type == long.class || type == short.class
                || type == byte.class || type == double.class || type == float.class;
    }
}
