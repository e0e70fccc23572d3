// Stand-in for the AR/AP common module: the form a client action opens from a scene's form
package kd.fi.arapcommon.unittest.framework.helper;

import java.util.List;

import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.unittest.AbstractJUnitTestPlugIn;

public final class ViewInfoTestHelper {
    private ViewInfoTestHelper() {
    }

    /** runs the actions on the view and gives the form they open, or null when they open none */
    public static IFormView getChildView(IFormView view, String actions, AbstractJUnitTestPlugIn plugin) {
        List<FormView> children = ((FormView) view).getChildViews();
        int opened = children.size();
        ((FormView) view).batchInvokeAction(actions);
        return children.size() == opened ? null : children.get(children.size() - 1);
    }
}
