/*
 * Stand-in for the platform's Algo data types: the eight that scripts name, and the one a column
 * gets from its SQL type.
 */
package kd.bos.algo;

import java.sql.Types;

public final class DataType {

    public static final DataType StringType = new DataType("string");
    public static final DataType IntegerType = new DataType("integer");
    public static final DataType LongType = new DataType("long");
    public static final DataType DoubleType = new DataType("double");
    public static final DataType BigDecimalType = new DataType("bigdecimal");
    public static final DataType BooleanType = new DataType("boolean");
    public static final DataType DateType = new DataType("date");
    public static final DataType TimestampType = new DataType("timestamp");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The type of a column of the given java.sql.Types code; text and any other kind read as
     * strings.
     */
    public static DataType fromSqlType(int sqlType) {
        switch (sqlType) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return IntegerType;
            case Types.BIGINT:
                return LongType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DoubleType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return BooleanType;
            case Types.DATE:
                return DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return TimestampType;
            default:
                return StringType;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
