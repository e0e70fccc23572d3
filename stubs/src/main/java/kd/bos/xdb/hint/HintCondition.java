// Stand-in for the Cosmic platform: a sharding hint condition (one database here, no shards, so it is not kept)
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {
    public HintCondition(String field, FilterType filterType, Object value) {
    }
}
