// Stand-in for the Cosmic platform: a listener to the row selection of an entry grid
package kd.bos.form.control.events;

public interface SelectRowsListener {
    void selectRows(SelectRowsEvent e);
}
