/*
 * Stand-in for the platform's ORM helpers: which full-text hint a filter carries.
 */
package kd.bos.orm.impl;

import kd.bos.orm.query.QFilterHint;

public final class ORMUtil {

    private ORMUtil() {
    }

    public static boolean isFtlikeStartWith(QFilterHint hint) {
        return hint == QFilterHint.STARTWITH;
    }

    public static boolean isFtlikeContains(QFilterHint hint) {
        return hint == QFilterHint.CONTAINS;
    }
}
