// Stand-in for the Cosmic platform: an in-memory data set of rows, read once like a cursor
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    protected final RowMeta meta;
    protected final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public static DataSet of(DynamicObjectCollection objects) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : objects.getDynamicObjectType().getProperties()) {
            names.add(p.getName());
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject o : objects) {
            Object[] r = new Object[names.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = o.get(names.get(i));
            }
            rows.add(r);
        }
        return new DataSet(new RowMeta(names), rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /** the rows not read yet */
    protected List<Object[]> rest() {
        return rows.subList(cursor, rows.size());
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rest()));
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
