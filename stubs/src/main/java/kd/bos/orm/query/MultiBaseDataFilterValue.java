/*
 * Stand-in for the platform's filter value that holds the ids of several base-data records, as a
 * collection or as one value.
 */
package kd.bos.orm.query;

public final class MultiBaseDataFilterValue {

    private final Object value;

    public MultiBaseDataFilterValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
