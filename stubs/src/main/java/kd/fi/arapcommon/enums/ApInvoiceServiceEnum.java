// Stand-in for the AR/AP common module: names of the invoice services handed out by ArApServiceAPIFactory
package kd.fi.arapcommon.enums;

public enum ApInvoiceServiceEnum {
    INVOCIEADJUST("invocieadjust"),
    FINAPCOLLECT("finapcollect"),
    ASSGININVOICE("assgininvoice"),
    CLOUDJSONRESOLVE("cloudjsonresolve"),
    APPLYASSIGNINVOICE("applyassigninvoice"),
    APPLYDELETEINVROW("applydeleteinvrow");

    private final String value;

    ApInvoiceServiceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
