// Stand-in for the Cosmic platform: the base of form plug-ins, bound to its view by the host
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * Only these hooks exist here; the platform's base also has others, such as registerListener and
 * beforeDoOperation.
 */
public class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** the plug-in's class name, which close callbacks name */
    @Override
    public String getPluginName() {
        return getClass().getName();
    }

    /** the form's data is bound to the view (after it is shown) */
    public void afterBindData(EventObject e) {
    }

    /** an item of a toolbar was clicked */
    public void itemClick(ItemClickEvent evt) {
    }

    /** a button (the event's source control) was clicked */
    public void click(EventObject evt) {
    }

    /** a confirmation box that the plug-in opened was closed */
    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    /** a field of the form was changed (the model holds the new value) */
    public void propertyChanged(PropertyChangedArgs e) {
    }

    /** entry rows are about to be deleted */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }
}
