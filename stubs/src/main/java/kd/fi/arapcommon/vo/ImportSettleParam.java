// Stand-in for the AR/AP common module: options of settling imported settle bills
package kd.fi.arapcommon.vo;

public class ImportSettleParam {
    private boolean disposeImportBill;

    public boolean isDisposeImportBill() {
        return disposeImportBill;
    }

    public void setDisposeImportBill(boolean disposeImportBill) {
        this.disposeImportBill = disposeImportBill;
    }
}
