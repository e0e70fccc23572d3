// Stand-in for the Cosmic platform: whether a data entity came from the database
package kd.bos.dataentity.entity;

import java.util.Set;

public class DataEntityState {
    private boolean fromDatabase;
    private Set<String> selected;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** the properties a partial load carried and those set since (all when null): what saving it writes */
    public Set<String> getSelected() {
        return selected;
    }

    public void setSelected(Set<String> selected) {
        this.selected = selected;
    }
}
