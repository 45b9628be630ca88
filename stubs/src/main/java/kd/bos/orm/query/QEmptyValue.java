/*
 * Stand-in for the platform's marker of an empty filter value: "=" it means "is null", "!=" it
 * means "is not null".
 */
package kd.bos.orm.query;

public final class QEmptyValue {

    @Override
    public String toString() {
        return "<empty>";
    }
}
