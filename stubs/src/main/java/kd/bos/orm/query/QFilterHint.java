/*
 * Stand-in for the platform's filter hints: how a like value is matched, at the start of the text
 * or anywhere in it.
 */
package kd.bos.orm.query;

public enum QFilterHint {
    STARTWITH,
    CONTAINS
}
