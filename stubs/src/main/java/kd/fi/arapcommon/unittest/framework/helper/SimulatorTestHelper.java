// Stand-in for the AR/AP common module: sends client actions to a scene's form
package kd.fi.arapcommon.unittest.framework.helper;

import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.unittest.AbstractJUnitTestPlugIn;

public class SimulatorTestHelper {
    private final AbstractJUnitTestPlugIn plugin;

    public SimulatorTestHelper(AbstractJUnitTestPlugIn plugin) {
        this.plugin = plugin;
    }

    /** actions on the scene's own form; returns the messages shown */
    public String invokeAction(String actions) {
        return plugin.getFormService().batchInvokeAction(plugin.getPageId(), actions);
    }

    /** actions on a form of the scene (its own or one it opened); returns the messages shown */
    public String invokeAction(IFormView view, String actions) {
        return ((FormView) view).batchInvokeAction(actions);
    }
}
