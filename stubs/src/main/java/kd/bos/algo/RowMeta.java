// Stand-in for the Cosmic platform: the field names (and, when built in code, types) of a data set
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class RowMeta {
    private final List<String> names;
    private final DataType[] types;

    public RowMeta(List<String> names) {
        this(names, null);
    }

    RowMeta(List<String> names, DataType[] types) {
        this.names = new ArrayList<>(names);
        this.types = types;
    }

    public String[] getFieldNames() {
        return names.toArray(new String[0]);
    }

    public int getFieldCount() {
        return names.size();
    }

    /** the type of a field, or null when not given */
    DataType getDataType(int index) {
        return types == null ? null : types[index];
    }

    /** index of a field by name (case-insensitive), -1 when absent */
    public int getFieldIndex(String name, boolean mustExist) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (mustExist) {
            throw new IllegalArgumentException("Field '" + name + "' is not in the data set " + names);
        }
        return -1;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }
}
