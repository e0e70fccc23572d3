// Stand-in for the AR/AP common module: locks / releases amounts on the detail rows of an AP finance bill
package kd.fi.arapcommon.service.fin;

public class ApMaterialEntryDisposer extends EntryDisposer {

    public ApMaterialEntryDisposer() {
        super("detailentry", "lockedamt", "unlockamt");
    }
}
