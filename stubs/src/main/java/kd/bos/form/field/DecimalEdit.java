// Stand-in for the Cosmic platform: a decimal field of a form
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class DecimalEdit extends Control {
    private LocaleString caption;

    public DecimalEdit(String key) {
        super(key);
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
