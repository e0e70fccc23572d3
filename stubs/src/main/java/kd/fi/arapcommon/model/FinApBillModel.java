// Stand-in for the AR/AP common module: the field keys of the payable bill (ap_finapbill)
package kd.fi.arapcommon.model;

public class FinApBillModel extends BillModel {
    public final String HEAD_ASSTACT = "asstact";
    public final String HEAD_ASSTACTTYPE = "asstacttype";
    public final String HEAD_BILLTYPE = "billtypeid";
    public final String HEAD_BIZDATE = "bizdate";
    public final String HEAD_DUEDATE = "duedate";
    public final String HEAD_EXRATEDATE = "exratedate";
    public final String HEAD_EXRATETABLE = "exratetable";
    public final String HEAD_BEBANK = "bebank";
    public final String HEAD_PAYEEBANKNUM = "payeebanknum";
    public final String HEAD_REMARK = "remark";
    public final String HEAD_PREMIUMAMT = "premiumamt";
    public final String HEAD_ADJUSTAMOUNT = "adjustamount";
    public final String HEAD_ADJUSTLOCALAMT = "adjustlocalamt";
    public final String HEAD_UNSETTLEAMOUNT = "unsettleamount";
    public final String HEAD_UNSETTLELOCALAMT = "unsettleamountbase";
    public final String HEAD_UNVERIFYAMOUNT = "unverifyamount";
    public final String E_MATERIAL = "material";
    public final String E_ASSISTANTATTR = "e_assistantattr";
    public final String E_SPECTYPE = "spectype";
    public final String E_EXPENSEITEM = "expenseitem";
    public final String E_MEASUREUNIT = "measureunit";
    public final String E_TAXRATEID = "taxrateid";
    public final String E_ADJUSTAMOUNT = "e_adjustamount";
    public final String E_ADJUSTLOCALAMT = "e_adjustlocalamt";
    public final String E_INVOICEDAMT = "e_invoicedamt";
    public final String E_LOCKEDAMT = "lockedamt";
    public final String E_UNLOCKAMT = "unlockamt";
    public final String E_UNSETTLEAMT = "unsettleamt";
    public final String E_UNSETTLELOCALAMT = "unsettleamtbase";
    public final String E_UNVERIFYAMT = "e_unverifyamount";
    public final String E_UNVERIFYQTY = "unverifyquantity";
    public final String E_SPLITDIMENSION_ID = "e_splitdimensionid";
    public final String P_PLANLOCKEDAMT = "planlockedamt";
    public final String P_UNPLANLOCKAMT = "unplanlockamt";
    public final String P_SPLITDIMENSION_ID = "p_splitdimensionid";

    public FinApBillModel() {
        ENTRY = "detailentry";
        HEAD_LOCALAMT = "amountbase";
        E_QUANTITY = "quantity";
        E_UNITPRICE = "price";
        E_TAXUNITPRICE = "pricetax";
        E_TAXRATE = "taxrate";
        E_DISCOUNTMODE = "discountmode";
        E_DISCOUNTRATE = "discountrate";
        E_DISCOUNTAMOUNT = "discountamount";
        E_LOCALAMT = "e_amountbase";
        E_UNITCOEFFICIENT = "e_unitconvertrate";
    }
}
