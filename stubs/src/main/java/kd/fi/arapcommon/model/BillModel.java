// Stand-in for the AR/AP common module: the field keys of an AR/AP bill entity (set by the entity's model)
package kd.fi.arapcommon.model;

public class BillModel {
    public String ENTRY;
    public String HEAD_BILLNO;
    public String HEAD_ORG;
    public String HEAD_PAYPROPERTY;
    public String HEAD_SOURCEBILLID;
    public String HEAD_SOURCEBILLTYPE;
    public String HEAD_CURRENCY;
    public String HEAD_BASECURRENCY;
    public String HEAD_EXCHANGERATE;
    public String HEAD_QUOTATION;
    public String HEAD_ISINCLUDETAX;
    public String HEAD_ISPRICETOTAL;
    public String HEAD_AMOUNT;
    public String HEAD_LOCALAMT;
    public String HEAD_TAX;
    public String HEAD_TAXLOCAMT;
    public String HEAD_PRICETAXTOTAL;
    public String HEAD_PRICETAXTOTALBASE;
    public String HEAD_UNINVOICEDAMT;
    public String HEAD_PAYCOND;
    public String HEAD_PURCHASER;
    public String HEAD_PURDEPT;
    public String HEAD_PURORG;
    public String HEAD_SETTLEMENTTYPE;
    public String E_QUANTITY;
    public String E_UNITPRICE;
    public String E_TAXUNITPRICE;
    public String E_TAXRATE;
    public String E_DISCOUNTMODE;
    public String E_DISCOUNTRATE;
    public String E_DISCOUNTAMOUNT;
    public String E_AMOUNT;
    public String E_LOCALAMT;
    public String E_TAX;
    public String E_TAXLOCALAMT;
    public String E_PRICETAXTOTAL;
    public String E_PRICETAXTOTALLOC;
    public String E_BASEUNIT;
    public String E_BASEUNITQTY;
    public String E_UNITCOEFFICIENT;
    public String E_UNINVOICEDAMT;
    public String P_PLANSETTLETYPE;
}
