// Stand-in for the Cosmic platform: base of the unit-test scenes that need no form
package kd.bos.unittest;

import org.junit.runner.RunWith;

import kd.bos.unittest.framework.KDAssert;

@RunWith(SceneRunner.class)
public abstract class AbstractJUnitTestWithOutFormPlugIn {

    public void assertEquals(Object expected, Object actual) {
        KDAssert.assertEquals(expected, actual);
    }

    public void assertEquals(String message, Object expected, Object actual) {
        KDAssert.assertEquals(message, expected, actual);
    }
}
