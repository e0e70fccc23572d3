// Stand-in for the Cosmic platform: field types of a data set built in code
package kd.bos.algo;

public enum DataType {
    LongType, StringType;

    /** the value as this type */
    Object convert(Object v) {
        if (v == null) {
            return null;
        }
        if (this == LongType) {
            return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(String.valueOf(v).trim());
        }
        return String.valueOf(v);
    }
}
