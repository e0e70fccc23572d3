// Stand-in for the Cosmic platform: bill numbers from the code rule (entity prefix and a running number per entity)
package kd.bos.host;

public final class CodeRules {
    private CodeRules() {
    }

    public static synchronized String next(String entity) {
        Store store = Store.get();
        if (store.execute("UPDATE t_kd_coderule SET fno = fno + 1 WHERE fentity = ?", entity) == 0) {
            store.execute("INSERT INTO t_kd_coderule (fentity, fno) VALUES (?, 1)", entity);
        }
        Number no = (Number) store.select("SELECT fno FROM t_kd_coderule WHERE fentity = ?", entity).get(0).get("fno");
        return entity.substring(entity.indexOf('_') + 1).toUpperCase() + "-" + String.format("%06d", no.longValue());
    }
}
