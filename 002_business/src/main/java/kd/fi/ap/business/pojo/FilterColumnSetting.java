/*
 * Describes one filter column by its kind, field name and caption. It can also hold combo choices,
 * kept as two parallel lists of display names and values, and the default values to preselect.
 * Callers either build the choices one pair at a time through addComboItem or replace each list
 * through its own setter.
 */
package kd.fi.ap.business.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 过滤字段设置
 *
 */
public class FilterColumnSetting {
    /**
     * Tells a general filter column from a date filter column; the two-argument constructor always
     * picks CommonFilterColumn.
     */
    public enum FilterType {
        CommonFilterColumn,
        DateFilterColumn
    }

    private FilterType filterType;
    private String fieldName;
    private String caption;
    /**
     * Entry i here pairs with entry i of comboItemValus. addComboItem keeps the two lengths equal,
     * but the separate setters replace each list on its own, so a caller using them must pass
     * lists of matching length to keep the pairing.
     */
    private List<String> comboItemNames = new ArrayList<>();
    private List<String> comboItemValus = new ArrayList<>();
    private List<Object> defaultValues = new ArrayList<>();
    private boolean isAppend = false;

    public FilterColumnSetting(FilterType filterType, String fieldName, String caption) {
        this.filterType = filterType;
        this.fieldName = fieldName;
        this.caption = caption;
    }

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setComboItemNames(List<String> comboItemNames) {
        this.comboItemNames = comboItemNames;
    }

    public void setComboItemValus(List<String> comboItemValus) {
        this.comboItemValus = comboItemValus;
    }

    public FilterColumnSetting(String fieldName, String caption) {
        this(FilterType.CommonFilterColumn, fieldName, caption);
    }

    public void addComboItem(String name, String value) {
        this.comboItemNames.add(name);
        this.comboItemValus.add(value);
    }

    /**
     * Appends one value to the default list rather than replacing it, so two calls leave two
     * defaults; use setDefaultValues to replace the whole list.
     */
    public void setDefaultValue(String value) {
        this.defaultValues.add(value);
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public FilterColumnSetting.FilterType getFilterType() {
        return filterType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public List<String> getComboItemNames() {
        return comboItemNames;
    }

    public List<String> getComboItemValus() {
        return comboItemValus;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setAppend(boolean isAppend) {
        this.isAppend = isAppend;
    }

    public boolean isAppend() {
        return isAppend;
    }

}
