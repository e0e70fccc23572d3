// Stand-in for the Cosmic platform: bill numbers from the code rule (entity prefix and a running number)
package kd.bos.host;

public final class CodeRules {
    private CodeRules() {
    }

    public static String next(String entity) {
        String prefix = entity.substring(entity.indexOf('_') + 1).toUpperCase();
        return prefix + "-" + String.format("%06d", Store.get().nextId() % 1000000);
    }
}
