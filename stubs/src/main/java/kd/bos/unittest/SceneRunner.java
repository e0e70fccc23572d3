// Stand-in for the Cosmic platform: runs a unit-test scene as JUnit 4 tests, on one instance, in @TestMethod order
package kd.bos.unittest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

import kd.bos.form.unittest.TestMethod;

public class SceneRunner extends BlockJUnit4ClassRunner {
    private Object scene;

    public SceneRunner(Class<?> type) throws InitializationError {
        super(type);
    }

    @Override
    protected List<FrameworkMethod> computeTestMethods() {
        List<FrameworkMethod> methods = new ArrayList<>(super.computeTestMethods());
        methods.sort(Comparator.comparingInt(m -> m.getAnnotation(TestMethod.class) == null
                ? Integer.MAX_VALUE : m.getAnnotation(TestMethod.class).value()));
        return methods;
    }

    /** the scene methods build on each other: one instance, initialised once */
    @Override
    protected Object createTest() throws Exception {
        if (scene == null) {
            scene = super.createTest();
            if (scene instanceof AbstractJUnitTestPlugIn) {
                ((AbstractJUnitTestPlugIn) scene).initData();
            }
        }
        return scene;
    }
}
