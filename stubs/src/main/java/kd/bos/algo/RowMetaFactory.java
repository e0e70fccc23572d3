// Stand-in for the Cosmic platform: makes the field list of a data set built in code
package kd.bos.algo;

import java.util.Arrays;

public final class RowMetaFactory {
    private RowMetaFactory() {
    }

    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        return new RowMeta(Arrays.asList(names), types);
    }
}
