// Stand-in for the Cosmic platform: base of the unit-test scenes that drive a list form
package kd.bos.unittest;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public abstract class AbstractJUnitTestPlugIn extends AbstractJUnitTestWithOutFormPlugIn {
    private final ListView listView = new ListView();

    /** prepares the scene; called once before its test methods */
    public void initData() {
    }

    public IFormView getView() {
        return listView.getView();
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    public ListView getFormService() {
        return listView;
    }

    public String getPageId() {
        return listView.getPageId();
    }
}
