// Stand-in for the Cosmic platform: the selected rows of a grid have changed
package kd.bos.form.control.events;

import java.util.List;

public class SelectRowsEvent {
    private final List<Integer> oldRows;
    private final List<Integer> newRows;

    public SelectRowsEvent(List<Integer> oldRows, List<Integer> newRows) {
        this.oldRows = oldRows;
        this.newRows = newRows;
    }

    public List<Integer> getOldRows() {
        return oldRows;
    }

    public List<Integer> getNewRows() {
        return newRows;
    }
}
