/*
 * Recomputes the terms date of AP finance bills from the dates of their linked invoices, when the
 * bill's payment condition has calculatetime "E" (latest issue date) or "F" (latest receive date),
 * then recalculates the plan rows through CalculatePlanRowHelper. assignInvoices reads invoice ids
 * from the bill's inventry rows. antiAssign uses BOTP source invoices minus the ones being
 * detached, and falls back to the business date when none are left. assignFinapBills takes the
 * later of the existing source invoices' dates and the new invoice's dates. Each method changes
 * the bills inside the given list and returns that same list.
 */
package kd.fi.ap.mservice.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class UpdateTermsdateHelper {

    /**
     * Bills with no payment condition, or with a calculatetime other than "E" or "F", are left
     * unchanged.
     */
    public static List<DynamicObject> assignInvoices(List<DynamicObject> finList) {
        List<Long> srcPks;
        for (DynamicObject finbill : finList) {
            DynamicObject paycond = finbill.getDynamicObject("paycond");
            if (EmptyUtils.isEmpty(paycond)) {
                continue;
            }
            String calculatetime = paycond.getString("calculatetime");
            if ("E".equals(calculatetime) || "F".equals(calculatetime)) {
                // A new id list is built for each bill from its inventry rows.
                srcPks = new ArrayList<>();
                DynamicObjectCollection invEntrys = finbill.getDynamicObjectCollection("inventry");
                for (DynamicObject invEntry : invEntrys) {
                    srcPks.add(invEntry.getLong("invid"));
                }
                QFilter filter = new QFilter("id", "in", srcPks);

                // Each load is sorted descending, so element 0 holds the latest date; for invoices
                // issued on day 3 and day 10, day 10 is used.
                DynamicObject[] issuedates = BusinessDataServiceHelper.load("ap_invoice", "issuedate",
                        filter.toArray(), "issuedate desc");

                DynamicObject[] receivedates = BusinessDataServiceHelper.load("ap_invoice", "receivedate",
                        filter.toArray(), "receivedate desc");

                // If no invoice loads, the bill keeps its current terms date and plan rows.
                if (EmptyUtils.isEmpty(issuedates) || EmptyUtils.isEmpty(receivedates)) {
                    continue;
                }

                Date issuedate = issuedates[0].getDate("issuedate");
                Date receivedate = receivedates[0].getDate("receivedate");

                if ("E".equals(calculatetime)) {
                    finbill.set("termsdate", issuedate);
                    // The returned object is assigned only to the loop variable; finList keeps the
                    // element it already held.
                    finbill = CalculatePlanRowHelper.calculatePlanRow(finbill, issuedate);
                } else if ("F".equals(calculatetime)) {
                    finbill.set("termsdate", receivedate);
                    finbill = CalculatePlanRowHelper.calculatePlanRow(finbill, receivedate);
                }
            }

        }
        return finList;
    }

    /**
     * invoiceList holds the invoices being detached from the bills in finList.
     */
    public static List<DynamicObject> antiAssign(List<DynamicObject> invoiceList, List<DynamicObject> finList) {
        HashSet<Long> invoiceIds = new HashSet<>(64);
        for (DynamicObject invoice : invoiceList) {
            invoiceIds.add(invoice.getLong("id"));
        }
        Map<String, HashSet<Long>> findTargetBills;
        for (DynamicObject finbill : finList) {
            DynamicObject paycond = finbill.getDynamicObject("paycond");
            if (EmptyUtils.isEmpty(paycond)) {
                continue;
            }
            String calculatetime = paycond.getString("calculatetime");
            if ("E".equals(calculatetime) || "F".equals(calculatetime)) {
                // These are the bill's BOTP source bills keyed by entity name; a null map leaves
                // the bill unchanged.
                findTargetBills = BOTPHelper.findSourceBills("ap_finapbill", finbill.getLong("id"));
                if (findTargetBills == null) {
                    continue;
                }
                HashSet<Long> hashSet = findTargetBills.get("ap_invoice");
                if (hashSet != null && hashSet.size() > 0) {
                    // The detached invoices are removed from the set of source invoice ids.
                    hashSet.removeAll(invoiceIds);
                }
                // With sources {1,2}, detaching {1,2} leaves nothing and the terms date falls back
                // to bizdate; detaching {1} leaves {2}, whose dates are then used.
                if (findTargetBills == null || hashSet == null || hashSet.size() <= 0) {
                    if ("E".equals(calculatetime) || "F".equals(calculatetime)) {
                        finbill.set("termsdate", finbill.getDate("bizdate"));
                        finbill = CalculatePlanRowHelper.calculatePlanRow(finbill, finbill.getDate("termsdate"));
                    }
                } else {
                    // 剩余未移除的源发票
                    QFilter filter = new QFilter("id", "in", hashSet);

                    DynamicObject[] issuedates = BusinessDataServiceHelper.load("ap_invoice", "issuedate",
                            filter.toArray(), "issuedate desc");
                    DynamicObject[] receivedates = BusinessDataServiceHelper.load("ap_invoice", "receivedate",
                            filter.toArray(), "receivedate desc");

                    // Element 0 is the latest date among the invoices that remain.
                    Date issuedate = issuedates[0].getDate("issuedate");
                    Date receivedate = receivedates[0].getDate("receivedate");

                    if ("E".equals(calculatetime)) {
                        finbill.set("termsdate", issuedate);
                    } else if ("F".equals(calculatetime)) {
                        finbill.set("termsdate", receivedate);
                    }
                    finbill = CalculatePlanRowHelper.calculatePlanRow(finbill, finbill.getDate("termsdate"));
                }
            }
        }
        return finList;
    }

    public static List<DynamicObject> assignFinapBills(List<DynamicObject> finList, DynamicObject invoice) {

        // The new invoice's dates are the starting candidates. They live outside the loop, so once
        // raised for one bill they stay raised for the following bills.
        Date issuedate = invoice.getDate("issuedate");
        Date receivedate = invoice.getDate("receivedate");
        for (DynamicObject finbill : finList) {
            DynamicObject paycond = finbill.getDynamicObject("paycond");
            if (EmptyUtils.isEmpty(paycond)) {
                continue;
            }
            String calculatetime = paycond.getString("calculatetime");
            if ("E".equals(calculatetime) || "F".equals(calculatetime)) {
                Map<String, HashSet<Long>> srcBills = BOTPHelper.findSourceBills("ap_finapbill", finbill.getLong("id"));
                HashSet<Long> invoiceIds_old = new HashSet<>(64);
                if (srcBills != null && srcBills.get("ap_invoice") != null) {
                    invoiceIds_old.addAll(srcBills.get("ap_invoice"));
                }
                // The new invoice is added to the set, so the query always includes it.
                invoiceIds_old.add(invoice.getLong("id"));
                QFilter filter = new QFilter("id", "in", invoiceIds_old);
                DynamicObject[] issuedates_old = BusinessDataServiceHelper.load("ap_invoice", "issuedate",
                        filter.toArray(), "issuedate desc");
                DynamicObject[] receivedates_old = BusinessDataServiceHelper.load("ap_invoice", "receivedate",
                        filter.toArray(), "receivedate desc");
                if (issuedates_old.length > 0) {
                    Date issuedate_old = issuedates_old[0].getDate("issuedate");
                    Date receivedate_old = receivedates_old[0].getDate("receivedate");
                    // Keeps the later of the current candidate and the latest loaded date.
                    if (issuedate_old.after(issuedate)) {
                        issuedate = issuedate_old;
                    }
                    if (receivedate_old.after(receivedate)) {
                        receivedate = receivedate_old;
                    }
                    if ("E".equals(calculatetime)) {
                        finbill.set("termsdate", issuedate);
                    } else if ("F".equals(calculatetime)) {
                        finbill.set("termsdate", receivedate);
                    }
                }
                // Plan rows are recalculated for every "E" or "F" bill, even when its terms date
                // was not set here.
                finbill = CalculatePlanRowHelper.calculatePlanRow(finbill, finbill.getDate("termsdate"));
            }
        }
        return finList;
    }
}
