/*
 * Pairs a BOS Field with the type name that the script used for it. A script creates one from a
 * name and a loose type string, which is mapped to a BOS DataType. A field read from existing
 * metadata takes its type name from the field's DataType.
 */
package kd.ai.mindstack.script.adapter.algo;

import java.util.Locale;

import kd.ai.mindstack.script.export.ScriptMethodExport;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;

/**
 * ScriptField - Exported Field class for script access.
 */
public final class ScriptField {
    
    private final Field delegate;
    /**
     * Keeps the text as the caller gave it, not the normalised form. For example, "INT" is
     * reported as "INT" while the delegate holds IntegerType.
     */
    private final String dataTypeName;
    
    public ScriptField(String name, String dataTypeName) {
        this.dataTypeName = dataTypeName;
        this.delegate = new Field(name, toDataType(dataTypeName));
    }
    
    ScriptField(Field field) {
        this.delegate = field;
        // For wrapped fields the name comes from the DataType, so it may differ in spelling from
        // the script aliases accepted below.
        this.dataTypeName = field.getDataType().getName();
    }
    
    @ScriptMethodExport
    public String getName() {
        return delegate.getName();
    }
    
    @ScriptMethodExport
    public String getAlias() {
        return delegate.getAlias();
    }
    
    @ScriptMethodExport
    public String getDataTypeName() {
        return dataTypeName;
    }
    
    Field unwrap() {
        return delegate;
    }
    
    private static DataType toDataType(String typeName) {
        // A null or empty type name gives a string field rather than an error.
        if (typeName == null || typeName.isEmpty()) {
            return DataType.StringType;
        }
        
        // Leading and trailing spaces are trimmed and the locale-independent lower case is used,
        // so " Bool " matches "bool".
        String normalized = typeName.trim().toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "string":
            case "str":
                return DataType.StringType;
            case "integer":
            case "int":
                return DataType.IntegerType;
            case "long":
                return DataType.LongType;
            case "double":
            case "float":
                return DataType.DoubleType;
            case "decimal":
            case "bigdecimal":
                return DataType.BigDecimalType;
            case "boolean":
            case "bool":
                return DataType.BooleanType;
            case "date":
                return DataType.DateType;
            case "timestamp":
            case "datetime":
                return DataType.TimestampType;
            // Any unknown name, such as "char", quietly becomes a string type.
            default:
                return DataType.StringType;
        }
    }
    
    @Override
    public String toString() {
        return delegate.toString();
    }
}
