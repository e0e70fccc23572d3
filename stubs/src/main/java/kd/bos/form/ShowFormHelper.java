// Stand-in for the Cosmic platform: builds show parameters for forms
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** a list of the entity's bills to pick from */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setMultiSelect(isMultiSelect);
        p.setF7Style(f7Style);
        return p;
    }
}
