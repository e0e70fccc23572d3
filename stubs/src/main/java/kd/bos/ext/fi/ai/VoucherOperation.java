// Stand-in for the accounting platform (DAP): what happened to the vouchers of the bills written back
package kd.bos.ext.fi.ai;

public enum VoucherOperation {
    // "1": vouchers generated (DapVoucherWriteBackFinAp4Hw compares with "1"); "0": vouchers deleted
    Create("1"),
    Delete("0");

    private final String value;

    VoucherOperation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
