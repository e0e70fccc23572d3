// Stand-in for the Cosmic platform: entry point for data sets built in code and cached data sets
package kd.bos.algo;

public class Algo {
    private Algo() {
    }

    /** the name only labels the calculation */
    public static Algo create(String name) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSet.get(cacheId);
    }
}
