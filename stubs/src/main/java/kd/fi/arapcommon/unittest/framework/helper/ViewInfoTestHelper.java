// Stand-in for the AR/AP common module: the form a client action opens from a scene's form
package kd.fi.arapcommon.unittest.framework.helper;

import kd.bos.form.IFormView;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.ListView;

public final class ViewInfoTestHelper {
    private ViewInfoTestHelper() {
    }

    /** runs the actions on the view and gives the form they open; a list view opens none (null) */
    public static IFormView getChildView(IFormView view, String actions, AbstractJUnitTestPlugIn plugin) {
        ListView.of(view).batchInvokeAction(plugin.getPageId(), actions);
        return null;
    }
}
