// Stand-in for the Cosmic platform: a tab container, its pages and the active one
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private final List<Control> items;
    private String activeKey;

    public Tab(String key, Control... items) {
        super(key);
        this.items = new ArrayList<>(Arrays.asList(items));
    }

    public List<Control> getItems() {
        return items;
    }

    public void activeTab(String key) {
        this.activeKey = key;
    }

    public String getActiveKey() {
        return activeKey;
    }
}
