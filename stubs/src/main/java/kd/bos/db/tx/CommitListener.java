// Stand-in for the Cosmic platform: told when the current transaction ends
package kd.bos.db.tx;

public interface CommitListener {
    void onEnded(boolean success);
}
