// Stand-in for the AR/AP common module: locks / releases amounts on the payment plan rows of an AP finance bill
package kd.fi.arapcommon.service.fin;

public class ApPlanEntryDisposer extends EntryDisposer {

    public ApPlanEntryDisposer() {
        super("planentity", "planlockedamt", "unplanlockamt");
    }
}
