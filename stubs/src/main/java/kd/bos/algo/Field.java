/*
 * Stand-in for the platform's Algo field: a name and a data type.
 */
package kd.bos.algo;

public final class Field {

    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    /**
     * The name a field is shown under; a field made from a name alone is shown under that name.
     */
    public String getAlias() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType.getName();
    }
}
