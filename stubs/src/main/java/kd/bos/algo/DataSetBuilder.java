// Stand-in for the Cosmic platform: collects rows (converted to the field types) into a data set
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        Object[] row = new Object[meta.getFieldCount()];
        for (int i = 0; i < row.length; i++) {
            row[i] = meta.getDataType(i) == null ? values[i] : meta.getDataType(i).convert(values[i]);
        }
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
