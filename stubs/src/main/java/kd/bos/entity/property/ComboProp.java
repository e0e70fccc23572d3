// Stand-in for the Cosmic platform: a combo (drop-down) field with its items
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private final Map<String, String> items = new LinkedHashMap<>();
    private String defValue = "";

    public ComboProp(String name) {
        super(name, "combo");
    }

    public void addItem(String value, String caption) {
        items.put(value, caption);
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public Object getDefValue() {
        return defValue;
    }

    @Override
    public Object getDefaultValue() {
        return defValue;
    }

    /** caption of the item with that value */
    public String getItemByName(Object value) {
        return value == null ? null : items.get(String.valueOf(value));
    }

    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> list = new ArrayList<>();
        items.forEach((value, caption) -> list.add(new ValueMapItem(value, caption)));
        return list;
    }
}
