// Stand-in for the Cosmic platform: assertions of the unit-test scenes, over JUnit's Assert
package kd.bos.unittest.framework;

import org.junit.Assert;

public final class KDAssert {
    private KDAssert() {
    }

    public static void assertEquals(Object expected, Object actual) {
        Assert.assertEquals(expected, actual);
    }

    public static void assertEquals(String message, Object expected, Object actual) {
        Assert.assertEquals(message, expected, actual);
    }
}
