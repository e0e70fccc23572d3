// Stand-in for the AR/AP common module: in-process bill locks per (entity, business, bill id)
package kd.fi.arapcommon.service.concurrency;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;

public final class ConcurrencyCtrlUtil {
    private static final Map<String, Thread> HELD = new ConcurrentHashMap<>();

    private ConcurrencyCtrlUtil() {
    }

    public static void addCtrlInTX(String entity, String biz, Set<Long> billIds) {
        addCtrlInTX(entity, biz, billIds, false);
    }

    /** locks the bills until the current transaction ends */
    public static void addCtrlInTX(String entity, String biz, Set<Long> billIds, boolean wait) {
        IBillConcurrencyCtrlStrategy ctrl = addCtrl(entity, biz, billIds, wait);
        TX.addCommitListener(success -> ctrl.releaseCtrl());
    }

    /** locks the bills for this thread; fails when another thread holds one (or waits a while for it when asked) */
    public static IBillConcurrencyCtrlStrategy addCtrl(String entity, String biz, Set<Long> billIds, boolean wait) {
        Thread me = Thread.currentThread();
        List<String> mine = new ArrayList<>();
        for (Long id : billIds) {
            String key = entity + "|" + biz + "|" + id;
            for (int tries = 0; ; tries++) {
                Thread owner = HELD.putIfAbsent(key, me);
                if (owner == null) {
                    mine.add(key);
                    break;
                }
                if (owner == me) {
                    break;
                }
                if (!wait || tries >= 100) {
                    mine.forEach(HELD::remove);
                    throw new KDBizException("The bill " + id + " (" + entity + ") is locked by another " + biz + " operation, try again later.");
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return () -> mine.forEach(k -> HELD.remove(k, me));
    }
}
