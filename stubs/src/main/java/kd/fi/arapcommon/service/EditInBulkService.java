// Stand-in for the AR/AP common module: bulk edit of bill rows; returns the edited rows to the parent bill's view
package kd.fi.arapcommon.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

public class EditInBulkService {
    protected final IFormView parentView;
    protected final String pluginName;
    /** the detail rows of the parent bill */
    protected DynamicObjectCollection parentEntrys;

    public EditInBulkService(IFormView parentView) {
        this(parentView, null);
    }

    public EditInBulkService(IFormView parentView, String pluginName) {
        this.parentView = parentView;
        this.pluginName = pluginName;
        this.parentEntrys = parentView.getModel().getEntryEntity(entryKey());
    }

    private String entryKey() {
        return parentView.getModel().getDataEntityType().getName().endsWith("busbill") ? "entry" : "detailentry";
    }

    /** takes the parent's current rows; the subclass writes the edited rows (srcEntryRowMap: row key -> parent rows) back */
    public void returnParent(DynamicObjectCollection returnEntrys, Map<String, List<Integer>> srcEntryRowMap) {
        parentEntrys = parentView.getModel().getEntryEntity(entryKey());
    }
}
