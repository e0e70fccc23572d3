// Stand-in for the AR/AP common module: the field keys of the estimated payable bill (ap_busbill)
package kd.fi.arapcommon.model;

public class BusApBillModel extends BillModel {
    public final String HEAD_UNINVOICEDLOCAMT = "uninvoicedlocamt";
    public final String HEAD_UNWOFFAMT = "unwoffamt";
    public final String HEAD_UNWOFFLOCAMT = "unwofflocamt";
    public final String HEAD_UNWOFFNOTAXAMT = "unwoffnotaxamt";
    public final String HEAD_UNWOFFNOTAXLOCAMT = "unwoffnotaxlocamt";
    public final String HEAD_UNWOFFTAX = "unwofftax";
    public final String HEAD_UNWOFFTAXLOCAL = "unwofftaxlocal";
    public final String E_UNINVOICEDLOCAMT = "e_uninvoicedlocamt";
    public final String E_UNINVOICEDQTY = "e_uninvoicedqty";
    public final String E_UNINVNOTAXAMT = "e_uninvnotaxamt";
    public final String E_UNINVNOTAXLOCALAMT = "e_uninvnotaxlocalamt";
    public final String E_UNWOFFAMT = "e_unwoffamt";
    public final String E_UNWOFFLOCAMT = "e_unwofflocamt";
    public final String E_UNWOFFNOTAXAMT = "e_unwoffnotaxamt";
    public final String E_UNWOFFNOTAXLOCAMT = "e_unwoffnotaxlocamt";
    public final String E_UNWOFFQTY = "e_unwoffqty";
    public final String E_UNWOFFTAX = "e_unwofftax";
    public final String E_UNWOFFTAXLOCAL = "e_unwofftaxlocal";

    public BusApBillModel() {
        ENTRY = "entry";
        HEAD_BILLNO = "billno";
        HEAD_ORG = "org";
        HEAD_PAYPROPERTY = "payproperty";
        HEAD_SOURCEBILLID = "sourcebillid";
        HEAD_SOURCEBILLTYPE = "sourcebilltype";
        HEAD_CURRENCY = "currency";
        HEAD_BASECURRENCY = "basecurrency";
        HEAD_EXCHANGERATE = "exchangerate";
        HEAD_QUOTATION = "quotation";
        HEAD_ISINCLUDETAX = "isincludetax";
        HEAD_ISPRICETOTAL = "ispricetotal";
        HEAD_AMOUNT = "amount";
        HEAD_LOCALAMT = "localamt";
        HEAD_TAX = "tax";
        HEAD_TAXLOCAMT = "taxlocamt";
        HEAD_PRICETAXTOTAL = "pricetaxtotal";
        HEAD_PRICETAXTOTALBASE = "pricetaxtotalbase";
        HEAD_UNINVOICEDAMT = "uninvoicedamt";
        HEAD_PAYCOND = "paycond";
        HEAD_PURCHASER = "purchaser";
        HEAD_PURDEPT = "purdept";
        HEAD_PURORG = "purorg";
        HEAD_SETTLEMENTTYPE = "settlementtype";
        E_QUANTITY = "e_quantity";
        E_UNITPRICE = "e_unitprice";
        E_TAXUNITPRICE = "e_taxunitprice";
        E_TAXRATE = "e_taxrate";
        E_DISCOUNTMODE = "e_discountmode";
        E_DISCOUNTRATE = "e_discountrate";
        E_DISCOUNTAMOUNT = "e_discountamount";
        E_AMOUNT = "e_amount";
        E_LOCALAMT = "e_localamt";
        E_TAX = "e_tax";
        E_TAXLOCALAMT = "e_taxlocalamt";
        E_PRICETAXTOTAL = "e_pricetaxtotal";
        E_PRICETAXTOTALLOC = "e_pricetaxtotalbase";
        E_BASEUNIT = "e_baseunit";
        E_BASEUNITQTY = "e_baseunitqty";
        E_UNITCOEFFICIENT = "e_unitcoefficient";
        E_UNINVOICEDAMT = "e_uninvoicedamt";
        P_PLANSETTLETYPE = "plansettletype";
    }
}
