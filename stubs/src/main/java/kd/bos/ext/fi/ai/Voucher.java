// Stand-in for the accounting platform (DAP): a voucher made from bills
package kd.bos.ext.fi.ai;

public class Voucher {
    private final long id;
    private final String voucherNo;

    public Voucher(long id, String voucherNo) {
        this.id = id;
        this.voucherNo = voucherNo;
    }

    public long getId() {
        return id;
    }

    public String getVoucherNo() {
        return voucherNo;
    }
}
