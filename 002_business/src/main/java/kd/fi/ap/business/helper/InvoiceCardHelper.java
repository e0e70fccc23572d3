/*
 * Moves an invoice bill's seller and buyer fields into and out of plain maps and keeps the card's
 * label panels in step with them. initSellerParamMap and initBuyerParamMap snapshot the model
 * fields, replacing the base-data object in "asstact" or "buyer" with its primary key.
 * setSellerInfo and setBuyerInfo write such a map back into the model and then call the matching
 * label method. That method either fills the read-only labels and shows the info panel, or shows
 * the add panel when the name is blank. fillBuyerInfo fills the buyer fields straight from an
 * organization record.
 */
package kd.fi.ap.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.util.EmptyUtils;

public class InvoiceCardHelper {
    private static final String ADDS = "flex_addseller";
    private static final String SINFO = "flex_sellerinfo";
    private static final String ADDB = "flex_addbuyer";
    private static final String BINFO = "flex_buyerinfo";

    /**
     * A null "asstact" stays null in the map; otherwise only its primary key is stored. The keys
     * match those read by setSellerInfo.
     */
    public static Map<String, Object> initSellerParamMap(IDataModel model) {
        Map<String, Object> map = new HashMap<String, Object>();
        Object asstact = model.getValue("asstact");
        if (asstact != null) {
            DynamicObject obj = (DynamicObject)asstact;
            asstact = obj.getPkValue();
        }
        map.put("asstactname", model.getValue("asstactname"));
        map.put("asstact", asstact);
        map.put("asstacttype", model.getValue("asstacttype"));
        map.put("sellertin", model.getValue("sellertin"));
        map.put("selleraddr", model.getValue("selleraddr"));
        map.put("sellertel", model.getValue("sellertel"));
        map.put("sellerbank", model.getValue("sellerbank"));
        map.put("selleracct", model.getValue("selleracct"));
        return map;
    }

    public static void setSellerInfo(AbstractBillPlugIn form, Map<String, Object> map) {
        IDataModel model = form.getView().getModel();
        model.setValue("asstactname", map.get("asstactname"));
        // "receivablessupp" is overwritten only when the map carries a non-empty "asstact", so
        // clearing the seller leaves its earlier value in place.
        if (!ObjectUtils.isEmpty(map.get("asstact"))) {
            model.setValue("receivablessupp", map.get("asstact"));
        }
        model.setValue("asstact", map.get("asstact"));
        model.setValue("sellertin", map.get("sellertin"));
        model.setValue("selleraddr", map.get("selleraddr"));
        model.setValue("sellertel", map.get("sellertel"));
        model.setValue("sellerbank", map.get("sellerbank"));
        model.setValue("selleracct", map.get("selleracct"));
        // The labels are refreshed after the model writes so that the panel reflects the new
        // values.
        setSellerLabel(form);
    }

    /**
     * Once "asstactname" is non-empty, each of the other five seller fields must be non-null,
     * because toString is called on each of them; a null tin, for example, throws a
     * NullPointerException.
     */
    public static void setSellerLabel(AbstractBillPlugIn form) {
        IDataModel model = form.getView().getModel();
        if (EmptyUtils.isEmpty(model.getValue("asstactname"))) {
            form.getView().setVisible(Boolean.TRUE, new String[] {"flex_addseller"});
            form.getView().setVisible(Boolean.FALSE, new String[] {"flex_sellerinfo"});
        } else {
            ((Label)form.getControl("sellerv")).setText(model.getValue("asstactname").toString());
            ((Label)form.getControl("stin")).setText(model.getValue("sellertin").toString());
            ((Label)form.getControl("saddr")).setText(model.getValue("selleraddr").toString());
            ((Label)form.getControl("stel")).setText(model.getValue("sellertel").toString());
            ((Label)form.getControl("sbank")).setText(model.getValue("sellerbank").toString());
            ((Label)form.getControl("sacct")).setText(model.getValue("selleracct").toString());
            form.getView().setVisible(Boolean.FALSE, new String[] {"flex_addseller"});
            form.getView().setVisible(Boolean.TRUE, new String[] {"flex_sellerinfo"});
        }
    }

    /**
     * org must not be null. The buyer name falls back to "name" when "ffirmname" is empty: an
     * empty ffirmname and a name of "X Co" give a buyername of "X Co".
     */
    public static void fillBuyerInfo(IDataModel model, DynamicObject org) {
        model.setValue("buyer", org.getPkValue());
        if (StringUtils.isEmpty(org.getLocaleString("ffirmname").getLocaleValue())) {
            model.setValue("buyername", org.getLocaleString("name").getLocaleValue());
        } else {
            model.setValue("buyername", org.getLocaleString("ffirmname").getLocaleValue());
        }
        // The tin, phone and account are copied as raw values, while the address and bank are
        // copied through their locale values.
        model.setValue("buyertin", org.get("ftaxregnum"));
        model.setValue("buyeraddr", org.getLocaleString("faddress").getLocaleValue());
        model.setValue("buyertel", org.get("phone"));
        model.setValue("buyerbank", org.getLocaleString("depositbank").getLocaleValue());
        model.setValue("buyeracct", org.get("bankaccount"));
    }

    /**
     * Mirrors initSellerParamMap: a null buyer stays null, otherwise only its primary key is kept,
     * under the keys read by setBuyerInfo.
     */
    public static Map<String, Object> initBuyerParamMap(IDataModel model) {
        Map<String, Object> map = new HashMap<String, Object>();
        Object buyer = model.getValue("buyer");
        if (buyer != null) {
            DynamicObject obj = (DynamicObject)buyer;
            buyer = obj.getPkValue();
        }
        map.put("buyer", buyer);
        map.put("buyername", model.getValue("buyername"));
        map.put("buyertin", model.getValue("buyertin"));
        map.put("buyeraddr", model.getValue("buyeraddr"));
        map.put("buyertel", model.getValue("buyertel"));
        map.put("buyerbank", model.getValue("buyerbank"));
        map.put("buyeracct", model.getValue("buyeracct"));
        return map;
    }

    public static void setBuyerInfo(AbstractBillPlugIn form, Map<String, Object> map) {
        IDataModel model = form.getView().getModel();
        // The buyer field is set from the primary key that initBuyerParamMap stored.
        model.setValue("buyer", map.get("buyer"));
        model.setValue("buyername", map.get("buyername"));
        model.setValue("buyertin", map.get("buyertin"));
        model.setValue("buyeraddr", map.get("buyeraddr"));
        model.setValue("buyertel", map.get("buyertel"));
        model.setValue("buyerbank", map.get("buyerbank"));
        model.setValue("buyeracct", map.get("buyeracct"));
        // The buyer labels are refreshed only after all seven fields are written.
        setBuyerLabel(form);
    }

    public static void setBuyerLabel(AbstractBillPlugIn form) {
        IDataModel model = form.getView().getModel();
        // The name is trimmed before the blank check, so a name of only spaces counts as empty and
        // the add panel is shown. The other five buyer fields must be non-null once the name is
        // set.
        if (model.getValue("buyername") != null && !"".equals(model.getValue("buyername").toString().trim())) {
            ((Label)form.getControl("bname")).setText(model.getValue("buyername").toString());
            ((Label)form.getControl("btin")).setText(model.getValue("buyertin").toString());
            ((Label)form.getControl("baddr")).setText(model.getValue("buyeraddr").toString());
            ((Label)form.getControl("btel")).setText(model.getValue("buyertel").toString());
            ((Label)form.getControl("bbank")).setText(model.getValue("buyerbank").toString());
            ((Label)form.getControl("bacct")).setText(model.getValue("buyeracct").toString());
            form.getView().setVisible(Boolean.FALSE, new String[] {"flex_addbuyer"});
            form.getView().setVisible(Boolean.TRUE, new String[] {"flex_buyerinfo"});
        } else {
            form.getView().setVisible(Boolean.TRUE, new String[] {"flex_addbuyer"});
            form.getView().setVisible(Boolean.FALSE, new String[] {"flex_buyerinfo"});
        }
    }
}
