// Stand-in for the Cosmic platform: kinds of sharding hint conditions
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    in_range
}
