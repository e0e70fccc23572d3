// Stand-in for the Cosmic platform: sharding hints for the SQL inside it (one database here, so no effect)
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {
    private ShardingHintContext() {
    }

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}
