// Stand-in for the AR/AP common module: the field keys of an AR/AP bill entity (keys the bills share set here, the others by the entity's model)
package kd.fi.arapcommon.model;

public class BillModel {
    public String ENTRY;
    public String HEAD_BILLNO = "billno";
    public String HEAD_ORG = "org";
    public String HEAD_PAYPROPERTY = "payproperty";
    public String HEAD_SOURCEBILLID = "sourcebillid";
    public String HEAD_SOURCEBILLTYPE = "sourcebilltype";
    public String HEAD_CURRENCY = "currency";
    public String HEAD_BASECURRENCY = "basecurrency";
    public String HEAD_EXCHANGERATE = "exchangerate";
    public String HEAD_QUOTATION = "quotation";
    public String HEAD_ISINCLUDETAX = "isincludetax";
    public String HEAD_ISPRICETOTAL = "ispricetotal";
    public String HEAD_AMOUNT = "amount";
    public String HEAD_LOCALAMT;
    public String HEAD_TAX = "tax";
    public String HEAD_TAXLOCAMT = "taxlocamt";
    public String HEAD_PRICETAXTOTAL = "pricetaxtotal";
    public String HEAD_PRICETAXTOTALBASE = "pricetaxtotalbase";
    public String HEAD_UNINVOICEDAMT = "uninvoicedamt";
    public String HEAD_PAYCOND = "paycond";
    public String HEAD_PURCHASER = "purchaser";
    public String HEAD_PURDEPT = "purdept";
    public String HEAD_PURORG = "purorg";
    public String HEAD_SETTLEMENTTYPE = "settlementtype";
    public String E_QUANTITY;
    public String E_UNITPRICE;
    public String E_TAXUNITPRICE;
    public String E_TAXRATE;
    public String E_DISCOUNTMODE;
    public String E_DISCOUNTRATE;
    public String E_DISCOUNTAMOUNT;
    public String E_AMOUNT = "e_amount";
    public String E_LOCALAMT;
    public String E_TAX = "e_tax";
    public String E_TAXLOCALAMT = "e_taxlocalamt";
    public String E_PRICETAXTOTAL = "e_pricetaxtotal";
    public String E_PRICETAXTOTALLOC = "e_pricetaxtotalbase";
    public String E_BASEUNIT = "e_baseunit";
    public String E_BASEUNITQTY = "e_baseunitqty";
    public String E_UNITCOEFFICIENT;
    public String E_UNINVOICEDAMT = "e_uninvoicedamt";
    public String P_PLANSETTLETYPE = "plansettletype";
}
