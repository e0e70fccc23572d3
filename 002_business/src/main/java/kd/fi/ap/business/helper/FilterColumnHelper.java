/*
 * Turns one QFilter condition on an entity field into a FilterColumnSetting that pre-selects the
 * filtered values, and converts such settings to and from plain maps. createCommonFilterSetting
 * looks up the field's property in the entity metadata. It picks a date or common column type and
 * derives the default values from the comparison operator. It then hands those values to
 * createComboItem, which adds display-name and value pairs for them. toMap and fromMap round-trip
 * a setting through string keys, which must match exactly on both sides.
 */
package kd.fi.ap.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ap.business.pojo.FilterColumnSetting;

public class FilterColumnHelper {

    /**
     * Returns null when the operator is not "=", "in" or "!=", or when "!=" is used on a non-combo
     * field, so callers must handle null. The property returned by getProperty is dereferenced
     * without a check, so the filter's field must exist on the entity.
     */
    public static FilterColumnSetting createCommonFilterSetting(QFilter filter, String entityName) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        String cp = filter.getCP();

        DynamicProperty property = dataEntityType.getProperty(filter.getProperty());
        FilterColumnSetting filterInfo = null;
        // 日期
        if (property instanceof DateProp) {
            filterInfo = new FilterColumnSetting(FilterColumnSetting.FilterType.DateFilterColumn, property.getName(),
                property.getDisplayName().getLocaleValue());
        } else {
            filterInfo = new FilterColumnSetting(FilterColumnSetting.FilterType.CommonFilterColumn, property.getName(),
                property.getDisplayName().getLocaleValue());
        }
        if ("=".equals(cp)) {
            List<Object> values = new ArrayList<Object>();
            // "=" stores the value as a string, so a filter value of 5 gives default values ["5"].
            values.add(filter.getValue().toString());
            filterInfo.setDefaultValues(values);
            createComboItem(property, values, filterInfo);
        } else if ("in".equals(cp)) {
            // "in" casts the filter value to a List and uses it as the defaults, so an "in" filter
            // whose value is not a List fails here with a ClassCastException.
            List<Object> values = (List)filter.getValue();
            filterInfo.setDefaultValues(values);
            createComboItem(property, values, filterInfo);
        } else if ("!=".equals(cp)) {
            if (!(property instanceof ComboProp)) {
                return null;
            }
            // "!=" becomes its complement: for combo items A, B and C and a filter value of B, the
            // defaults become [A, C].
            List<Object> seletedValues = new ArrayList<Object>();
            List<ValueMapItem> comboItems = ((ComboProp)property).getComboItems();
            for (ValueMapItem item : comboItems) {
                // The match uses equals on the item value, so a filter value of a different type
                // than the combo values matches nothing and every item is kept.
                if (!item.getValue().equals(filter.getValue())) {
                    seletedValues.add(item.getValue());
                }
            }
            filterInfo.setDefaultValues(seletedValues);
            createComboItem(property, seletedValues, filterInfo);
        } else {
            return null;
        }
        return filterInfo;
    }

    /**
     * Adds one combo item for each value that resolves to a display name; a value missing from the
     * cache or from the combo items gets no item. ItemClassProp fields and property types other
     * than the four handled here get no items.
     */
    private static void createComboItem(DynamicProperty property, List<Object> values, FilterColumnSetting filterInfo) {
        if (property instanceof BasedataProp) {
            if (property instanceof ItemClassProp) {
                return;
            }
            String baseEntityId = ((BasedataProp)property).getBaseEntityId();
            // Base data is loaded by primary key in one batch; each map key becomes an item value
            // and the record's display property, in the current locale, becomes its name.
            Map<Object, DynamicObject> baseDatas = BusinessDataServiceHelper
                    .loadFromCache(values.toArray(new Object[values.size()]), baseEntityId);
            baseDatas.forEach((k, v) -> {
                String displayProp = ((BasedataProp)property).getDisplayProp();
                String displayName = v.getLocaleString(displayProp).getLocaleValue();
                filterInfo.addComboItem(displayName, k.toString());
            });
        } else if (property instanceof ComboProp) {
            List<ValueMapItem> comboItems = ((ComboProp)property).getComboItems();
            for (Object value : values) {
                for (ValueMapItem item : comboItems) {
                    // Items are added in the order of the values, not the combo definition order,
                    // and only the first matching combo item is used.
                    if (item.getValue().equals(value)) {
                        filterInfo.addComboItem(item.getName().getLocaleValue(), value.toString());
                        break;
                    }
                }
            }
        } else if (property instanceof DateProp) {
            // Date fields get no combo items; the same list is set again as the defaults.
            filterInfo.setDefaultValues(values);
        } else if (property instanceof BooleanProp) {
            // Only the first value is read, so an empty list throws; it is compared with the
            // string "1", and any other value adds the item for "0".
            if (values.get(0).equals("1")) {
                filterInfo.addComboItem(ResManager.loadKDString("是", "FilterColumnHelper_0", "fi-ap-business", new Object[0]), "1");
            } else {
                filterInfo.addComboItem(ResManager.loadKDString("否", "FilterColumnHelper_1", "fi-ap-business", new Object[0]), "0");
            }
        }
    }

    /**
     * Converts each setting in list order.
     */
    public static List<Map<String, Object>> toMap(List<FilterColumnSetting> infos) {
        List<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
        for (FilterColumnSetting info : infos) {
            list.add(toMap(info));
        }
        return list;
    }

    /**
     * Inverse of the list toMap, rebuilding settings in the same order.
     */
    public static List<FilterColumnSetting> fromMap(List<Map<String, Object>> map) {
        List<FilterColumnSetting> result = new LinkedList<FilterColumnSetting>();
        for (Map<String, Object> each : map) {
            result.add(fromMap(each));
        }
        return result;
    }

    public static Map<String, Object> toMap(FilterColumnSetting info) {
        Map<String, Object> map = new HashMap<String, Object>();
        // These key names, including the spelling "comboItemValus", must match those read in
        // fromMap.
        map.put("filterType", info.getFilterType());
        map.put("fieldName", info.getFieldName());
        map.put("caption", info.getCaption());
        map.put("comboItemNames", info.getComboItemNames());
        map.put("comboItemValus", info.getComboItemValus());
        map.put("defaultValues", info.getDefaultValues());
        map.put("isAppend", info.isAppend());
        return map;
    }

    public static FilterColumnSetting fromMap(Map<String, Object> map) {
        FilterColumnSetting.FilterType filterType = FilterColumnSetting.FilterType.valueOf((String)map.get("filterType"));
        String fieldName = (String)map.get("fieldName");
        String caption = (String)map.get("caption");
        // Unboxing means a missing or null "isAppend" entry throws a NullPointerException.
        boolean isAppend = (Boolean)map.get("isAppend");
        List<String> comboItemNames = (List<String>)map.get("comboItemNames");
        List<String> comboItemValus = (List<String>)map.get("comboItemValus");
        List<Object> defaultValues = (List<Object>)map.get("defaultValues");

        FilterColumnSetting info = new FilterColumnSetting(filterType, fieldName, caption);
        info.setComboItemNames(comboItemNames);
        info.setComboItemValus(comboItemValus);
        info.setDefaultValues(defaultValues);
        info.setAppend(isAppend);
        return info;
    }
}
