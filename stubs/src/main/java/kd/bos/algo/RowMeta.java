/*
 * Stand-in for the platform's Algo row meta: the fields of a row, in column order, found by name
 * without regard to case.
 */
package kd.bos.algo;

import java.util.Arrays;

public final class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public int getFieldIndex(String name, boolean failIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failIfMissing) {
            throw new IllegalArgumentException("Field not found: " + name + " in " + this);
        }
        return -1;
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    @Override
    public String toString() {
        return "RowMeta" + Arrays.toString(fields);
    }
}
