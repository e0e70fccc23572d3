// Stand-in for the Cosmic platform: a data set kept under an id (in process), so that another service can read it
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CachedDataSet {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String cacheId = UUID.randomUUID().toString();
    private final RowMeta meta;
    private final List<Object[]> rows;

    /** keeps the rows not read yet of the data set (which is used up) */
    public CachedDataSet(DataSet dataSet) {
        this.meta = dataSet.getRowMeta();
        this.rows = dataSet.take();
        CACHE.put(cacheId, this);
    }

    static CachedDataSet get(String cacheId) {
        CachedDataSet c = CACHE.get(cacheId);
        if (c == null) {
            throw new IllegalArgumentException("No cached data set '" + cacheId + "'");
        }
        return c;
    }

    public String getCacheId() {
        return cacheId;
    }

    /** a data set of all the cached rows; the algo and the flag (close after reading) do not change that here */
    public DataSet toDataSet(Algo algo, boolean autoClose) {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
