// Stand-in for the AR/AP common module: kinds of AR/AP balance, each a sum over a journal (added minus taken fields)
package kd.fi.arapcommon.balance;

public enum BalanceType {
    /** the payable balance: payable amounts less paid amounts of ap_journal */
    AP_FIN("ap_journal", "payableamt", "prepaidamt");

    private final String journal;
    private final String plusField;
    private final String minusField;

    BalanceType(String journal, String plusField, String minusField) {
        this.journal = journal;
        this.plusField = plusField;
        this.minusField = minusField;
    }

    String getJournal() {
        return journal;
    }

    String getPlusField() {
        return plusField;
    }

    String getMinusField() {
        return minusField;
    }
}
