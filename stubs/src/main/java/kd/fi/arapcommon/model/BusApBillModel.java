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
        HEAD_LOCALAMT = "localamt";
        E_QUANTITY = "e_quantity";
        E_UNITPRICE = "e_unitprice";
        E_TAXUNITPRICE = "e_taxunitprice";
        E_TAXRATE = "e_taxrate";
        E_DISCOUNTMODE = "e_discountmode";
        E_DISCOUNTRATE = "e_discountrate";
        E_DISCOUNTAMOUNT = "e_discountamount";
        E_LOCALAMT = "e_localamt";
        E_UNITCOEFFICIENT = "e_unitcoefficient";
    }
}
