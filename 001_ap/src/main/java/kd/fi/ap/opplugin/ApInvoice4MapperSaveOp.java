/*
 * When invoices are saved, keeps two kinds of master data in step with them: a seller record and
 * an invoice-to-item mapper, both looked up by the invoice org as use org and the seller tax
 * number as number. The transaction hook makes two passes over the invoices that carry a serial
 * number. The first builds or refreshes sellers and saves any new ones in one save operation. The
 * second builds mappers and saves them in another. Mapper rows are keyed by invoice item name,
 * spec and unit with spaces removed, and the builders return null when there is nothing to save.
 */
package kd.fi.ap.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 应付发票保存时，维护发票映射关系及销方信息
 *
 */
public class ApInvoice4MapperSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Registers the header and entry fields that the later methods read, so the operation loads
     * them onto the invoices passed to beginOperationTransaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("org");
        lst.add("serialno");
        lst.add("sellertin");
        lst.add("biztype");
        lst.add("sellertin");
        lst.add("asstacttype");
        lst.add("asstactname");
        lst.add("receivablessupp");

        // Invoice-side item texts, which together form the mapper row key.
        lst.add("entry.e_invname");
        lst.add("entry.e_invspectype");
        lst.add("entry.e_invunit");

        // Matched values that are copied into mapper rows.
        lst.add("entry.spectype");
        lst.add("entry.material");
        lst.add("entry.measureunit");
        lst.add("entry.expenseitem");
    }

    /**
     * Runs inside the save transaction. Sellers are built and saved before any mapper is built.
     * Both passes skip invoices with an empty serial number, and each save operation runs only
     * when its list is not empty.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] invoicies = e.getDataEntities();
        DynamicObjectCollection sellers = new DynamicObjectCollection();
        DynamicObjectCollection invoicemappers = new DynamicObjectCollection();
        for (DynamicObject invoice : invoicies) {
            String serialno = invoice.getString("serialno");
            if (ObjectUtils.isEmpty(serialno)) {
                continue;
            }

            // buildSeller returns an entity only for a seller that does not exist yet. An existing
            // seller is updated inside buildSeller and yields null, so it is not added here.
            DynamicObject seller = buildSeller(invoice);
            if (!ObjectUtils.isEmpty(seller)) {
                sellers.add(seller);
            }

        }

        if (sellers.size() > 0) {
            // New sellers go through the platform save operation as one batch.
            OperationServiceHelper.executeOperate("save", "ap_seller", sellers.toArray(new DynamicObject[sellers.size()]), OperateOption.create());
        }
        for (DynamicObject invoice : invoicies) {
            String serialno = invoice.getString("serialno");
            if (ObjectUtils.isEmpty(serialno)) {
                continue;
            }

            // Either a new mapper, a stored mapper with added or changed rows, or null when the
            // stored mapper needed no change.
            DynamicObject invoiceMapper = buildInvoicemapper(invoice);
            if (!ObjectUtils.isEmpty(invoiceMapper)) {
                invoicemappers.add(invoiceMapper);
            }

        }

        if (invoicemappers.size() > 0) {
            OperationServiceHelper.executeOperate("save", "ap_invoicemapper", invoicemappers.toArray(new DynamicObject[invoicemappers.size()]), OperateOption.create());
        }

    }

    /**
     * Finds the stored mapper for this org and seller tax number, then either builds a new one
     * from the invoice rows or merges the rows into the stored one. Rows are compared on the
     * concatenation of item name, spec and unit with spaces removed. For example, "Steel ", "10
     * mm" and "kg" give the key Steel10mmkg.
     */
    private DynamicObject buildInvoicemapper(DynamicObject invoice) {
        QFilter qFilter = new QFilter("useorg", "=", invoice.getDynamicObject("org").getPkValue());
        qFilter.and(new QFilter("number", "=", invoice.get("sellertin")));
        String selector =
                "id, createorg, org, ctrlstrategy, status, useorg, "
                        + "entry.seq, entry.e_invname, entry.e_invspectype, entry.e_invunit,"
                        + " entry.e_material, entry.e_spectype, entry.e_measureunit, entry.e_expenseitem";

        // Loads at most one mapper. The selector includes the entry fields that the merge below
        // reads and rewrites.
        DynamicObject oldInvoicemapper =
                BusinessDataServiceHelper.loadSingle("ap_invoicemapper",
                        selector,
                        new QFilter[] {qFilter});

        MainEntityType dt = EntityMetadataCache.getDataEntityType("ap_invoicemapper");
        DynamicObject invoicemapper = new DynamicObject(dt);
        DynamicObjectType invoicemapperType = (DynamicObjectType) invoicemapper.getDataEntityType();
        // The entry item type is taken from the mapper metadata, so new rows are created with the
        // mapper's row structure.
        DynamicObjectType entryDt =
                ((EntryProp) invoicemapperType.getProperty("entry"))
                        .getDynamicCollectionItemPropertyType();

        DynamicObjectCollection invoiceEntries = invoice.getDynamicObjectCollection("entry");

        // No stored mapper: builds a new one with the invoice org as use, owning and creating org
        // and the seller tax number as number, already enabled and audited.
        if (ObjectUtils.isEmpty(oldInvoicemapper)) {
            invoicemapper.set("useorg", invoice.get("org"));
            invoicemapper.set("org", invoice.get("org"));
            invoicemapper.set("createorg", invoice.get("org"));
            invoicemapper.set("number", invoice.get("sellertin"));
            invoicemapper.set("name", invoice.get("asstactname"));

            invoicemapper.set("enable", "1");
            invoicemapper.set("status", "C");

            invoicemapper.set("createtime", new Date());

            Map<String, Object> entryMap = new HashMap<>();
            for (DynamicObject invoiceEntry : invoiceEntries) {
                // In this branch, rows without a material are skipped even if they carry an
                // expense item.
                if (ObjectUtils.isEmpty(invoiceEntry.get("material.id"))) {
                    continue;
                }
                String key = invoiceEntry.getString("e_invname") + invoiceEntry.getString("e_invspectype") + invoiceEntry.getString("e_invunit");
                // The first row for a key wins, and later rows whose space-stripped key is the
                // same are ignored, so the new mapper holds one row per key.
                if (entryMap.containsKey(key.replaceAll(" ", ""))) {
                    continue;
                }
                entryMap.put(key.replaceAll(" ", ""), invoiceEntry);
                DynamicObject invoicemapperEntry = addInvoiceMapperEntry(entryDt, invoiceEntry);
                invoicemapper.getDynamicObjectCollection("entry").add(invoicemapperEntry);
            }
            return invoicemapper;
        }

        // Stored mapper: indexes its rows by the same space-stripped key, so each invoice row can
        // be classed as new or known.
        Map<String, DynamicObject> entryMap = new HashMap<>();
        for (DynamicObject entry : oldInvoicemapper.getDynamicObjectCollection("entry")) {
            entryMap.put((entry.getString("e_invname") + entry.getString("e_invspectype") + entry.getString("e_invunit")).replaceAll(" ", ""), entry);
        }

        boolean change = false;
        for (DynamicObject invoiceEntry : invoiceEntries) {
            // Here a row is kept if it has either a material or an expense item.
            if (ObjectUtils.isEmpty(invoiceEntry.get("material.id")) && ObjectUtils.isEmpty(invoiceEntry.get("expenseitem"))) {
                continue;
            }
            String key = invoiceEntry.getString("e_invname") + invoiceEntry.getString("e_invspectype") + invoiceEntry.getString("e_invunit");
            // Unknown key: appends a new row to the stored mapper and marks it changed. The key is
            // not added to entryMap, so a later invoice row with the same key appends another row.
            if (!entryMap.containsKey((key.replaceAll(" ", "")))) {
                DynamicObject invoicemapperEntry = addInvoiceMapperEntry(entryDt, invoiceEntry);
                oldInvoicemapper.getDynamicObjectCollection("entry").add(invoicemapperEntry);
                change = true;
                continue;
            }

            DynamicObjectCollection oldEntries = oldInvoicemapper.getDynamicObjectCollection("entry");
            // Known key: finds the stored row whose three texts equal the invoice row's values
            // exactly, spaces included. It refreshes material, spec, unit or expense item where
            // they differ and stops at the first such row.
            for (DynamicObject oldEntry : oldEntries) {
                String invname = oldEntry.getString("e_invname");
                String invspectype = oldEntry.getString("e_invspectype");
                String invunit = oldEntry.getString("e_invunit");

                Long expenseitemPK = null;
                Long materialPK = oldEntry.getLong("e_material.id");
                // The expense item is read only when the stored row has no material, so a row with
                // a material never has its expense item refreshed.
                if (ObjectUtils.isEmpty(materialPK)) {
                    expenseitemPK = oldEntry.getLong("e_expenseitem.id");
                }
                String spectype = oldEntry.getString("e_spectype");
                // 0 stands for a stored row with no unit, so any unit on the invoice row then
                // counts as a change.
                Long measureunit = 0L;
                if (!ObjectUtils.isEmpty(oldEntry.getDynamicObject("e_measureunit"))) {
                    measureunit = (Long) oldEntry.getDynamicObject("e_measureunit").getPkValue();
                }

                if (!(invname.equals(invoiceEntry.get("e_invname"))
                        && invspectype.equals(invoiceEntry.get("e_invspectype"))
                        && invunit.equals(invoiceEntry.get("e_invunit")))) {
                    continue;
                }
                // Material is replaced only when the stored row already has one.
                if(!ObjectUtils.isEmpty(materialPK) &&  materialPK != invoiceEntry.getLong("material.id")) {
                    oldEntry.set("e_material", invoiceEntry.get("material"));
                    change = true;
                }
                if (!spectype.equals(invoiceEntry.get("spectype"))) {
                    oldEntry.set("e_spectype", invoiceEntry.get("spectype"));
                    change = true;
                }

                if (!ObjectUtils.isEmpty(invoiceEntry.getDynamicObject("measureunit"))
                        && measureunit.longValue() != ((Long) invoiceEntry.getDynamicObject("measureunit").getPkValue()).longValue()) {
                    oldEntry.set("e_measureunit", invoiceEntry.get("measureunit"));
                    change = true;
                }
                if (!ObjectUtils.isEmpty(expenseitemPK) && expenseitemPK != invoiceEntry.getDynamicObject("expenseitem").getLong("id")) {
                    oldEntry.set("e_expenseitem", invoiceEntry.get("expenseitem"));
                    change = true;
                }
                break;
            }
        }
        // Null tells the caller there is nothing to save for this invoice.
        if (!change) {
            return null;
        }
        return oldInvoicemapper;
    }

    /**
     * Returns a new, unsaved seller for the org and seller tax number when none is stored. When
     * one is stored and its counterparty type, counterparty, business type or name differ from the
     * invoice, it writes those fields straight to that record with a direct update. It returns
     * null whether or not the stored seller changed. Invoices without a receivable supplier yield
     * null at once.
     */
    private DynamicObject buildSeller(DynamicObject invoice) {
        if (ObjectUtils.isEmpty(invoice.get("receivablessupp"))) {
            return null;
        }

        QFilter qf = new QFilter("useorg", "=", invoice.getDynamicObject("org").getPkValue());
        qf.and(new QFilter("number", "=", invoice.get("sellertin")));
        String select = "id, number, asstacttype, asstact, biztype, sellername, phone, bankname, bankacctno, address";
        // Read through the cache, filtered by use org and tax number.
        DynamicObject oldseller = BusinessDataServiceHelper.loadSingleFromCache("ap_seller", select, new QFilter[] {qf});

        MainEntityType dt = EntityMetadataCache.getDataEntityType("ap_seller");
        DynamicObject seller = new DynamicObject(dt);
        if (ObjectUtils.isEmpty(oldseller)) {
            return setSeller(seller, invoice);
        }

        boolean change = false;
        if (!invoice.get("asstacttype").equals(oldseller.get("asstacttype"))) {
            change = true;
        }
        if (invoice.getLong("receivablessupp.id") != oldseller.getLong("asstact.id")) {
            change = true;
        }
        if (!invoice.get("biztype").equals(oldseller.get("biztype"))) {
            change = true;
        }
        if (!invoice.getString("asstactname").equals(oldseller.getString("name"))) {
            change = true;
        }

        // A new entity holding only the compared fields and the stored id is written by that id.
        if (change) {
            seller.set("asstacttype", invoice.get("asstacttype"));
            seller.set("asstact", invoice.get("receivablessupp"));
            seller.set("name", invoice.get("asstactname"));
            seller.set("biztype", invoice.get("biztype"));
            seller.set("id", oldseller.getPkValue());
            SaveServiceHelper.update(seller);
        }

        return null;
    }

    /**
     * Fills a new seller from the invoice header. The invoice org fills use, owning and creating
     * org, and the record starts enabled and audited.
     */
    private DynamicObject setSeller(DynamicObject seller, DynamicObject invoice) {
        seller.set("useorg", invoice.get("org"));
        seller.set("org", invoice.get("org"));
        seller.set("createorg", invoice.get("org"));
        seller.set("asstacttype", invoice.get("asstacttype"));
        seller.set("asstact", invoice.get("receivablessupp"));
        seller.set("biztype", invoice.get("biztype"));
        seller.set("number", invoice.get("sellertin"));
        seller.set("name", invoice.get("asstactname"));

        seller.set("enable", "1");
        seller.set("status", "C");

        seller.set("createtime", new Date());
        return seller;
    }

    /**
     * Copies one invoice row into a new mapper row. The name is always copied; the other fields
     * are copied only when set on the invoice. Material, unit and expense item are stored by their
     * ids.
     */
    private DynamicObject addInvoiceMapperEntry(DynamicObjectType entryDt, DynamicObject invoiceEntry) {

        DynamicObject invoicemapperEntry = new DynamicObject(entryDt);

        invoicemapperEntry.set("e_invname", invoiceEntry.get("e_invname"));

        if (!ObjectUtils.isEmpty(invoiceEntry.get("e_invspectype"))) {
            invoicemapperEntry.set("e_invspectype", invoiceEntry.get("e_invspectype"));
        }
        if (!ObjectUtils.isEmpty(invoiceEntry.get("e_invunit"))) {
            invoicemapperEntry.set("e_invunit", invoiceEntry.get("e_invunit"));
        }

        if (!ObjectUtils.isEmpty(invoiceEntry.get("material"))) {
            invoicemapperEntry.set("e_material", invoiceEntry.get("material.id"));
        }
        if (!ObjectUtils.isEmpty(invoiceEntry.get("spectype"))) {
            invoicemapperEntry.set("e_spectype", invoiceEntry.get("spectype"));
        }
        if (!ObjectUtils.isEmpty(invoiceEntry.get("measureunit"))) {
            invoicemapperEntry.set("e_measureunit", invoiceEntry.get("measureunit.id"));
        }
        if (!ObjectUtils.isEmpty(invoiceEntry.get("expenseitem"))) {
            invoicemapperEntry.set("e_expenseitem", invoiceEntry.get("expenseitem.id"));
        }

        return invoicemapperEntry;
    }
}
