// Stand-in for the Cosmic platform: the grid of an entry, its field columns and selected rows
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EntryGrid extends Control {
    private final List<Control> fieldEdits;
    private int[] selectRows = new int[0];

    public EntryGrid(String key, Control... fieldEdits) {
        super(key);
        this.fieldEdits = new ArrayList<>(Arrays.asList(fieldEdits));
    }

    public List<Control> getFieldEdits() {
        return fieldEdits;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** the user selects these rows */
    public void selectRows(int... rows) {
        this.selectRows = rows;
    }
}
