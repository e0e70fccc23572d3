// Stand-in for the AR/AP common module: the field-key model of a bill entity
package kd.fi.arapcommon.model;

public final class BillModelFactory {
    private BillModelFactory() {
    }

    public static BillModel getModel(String entity) {
        if ("ap_finapbill".equals(entity)) {
            return new FinApBillModel();
        }
        if ("ap_busbill".equals(entity)) {
            return new BusApBillModel();
        }
        throw new IllegalArgumentException("No bill model for entity " + entity);
    }
}
