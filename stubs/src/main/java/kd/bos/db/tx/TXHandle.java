// Stand-in for the Cosmic platform: a (nested) transaction on the host's database
package kd.bos.db.tx;

import java.sql.Savepoint;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final Savepoint savepoint;
    private boolean rollback;
    private boolean closed;

    TXHandle() {
        this.savepoint = Store.get().begin();
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            Store.get().end(savepoint, rollback);
        }
    }
}
