// Stand-in for the Cosmic platform: transaction scopes (nested scopes are savepoints of the one transaction)
package kd.bos.db.tx;

import kd.bos.host.Store;

public final class TX {
    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }

    public static void addCommitListener(CommitListener listener) {
        Store.get().onEnded(() -> listener.onEnded(true), () -> listener.onEnded(false));
    }
}
