/*
 * Checks many AP upgrade plugins directly at the database. Each test inserts bare rows with plain
 * SQL, runs one or more plugins through their before-SQL or after-SQL hook, and reads single
 * values back. Every test builds its own organisation with a finished AP initialisation through
 * initAp and uses generated ids, so rows from other runs do not match its filters. Rows that need
 * a repair are paired with near-identical ones that must stay as they are. The helpers at the end
 * wrap the id generator, SQL execution, single-value reads and scale-free amount comparison.
 */
package kd.fi.ap.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.TestData;

/** the upgrade jobs: stock rows that need the repair get it, the others are left as they are */
public class UpgradeJobsTest {
    /**
     * Every insert and read here goes through the ap route, including tables of other apps such as
     * t_cas_paybill and t_bd_supplier.
     */
    private static final DBRoute AP = DBRoute.of("ap");
    /** a business date inside the last half year that most upgrades cover, and one before it */
    private static final Timestamp RECENT = new Timestamp(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
    /**
     * Start date of every initialisation made by initAp, and issue date of the invoices in the
     * invoice test.
     */
    private static final Timestamp OLD = Timestamp.valueOf("2020-01-01 00:00:00");

    @Test
    public void finApUpgradesSettleWrittenOffBillsFillTaxLocalAmountsBookDatesAndInvoicedAmounts() {
        long org = initAp();
        long woff = id(), open = id();
        // woff is audited, written off and still marked unsettle with 100 open, with tax 10 at
        // rate 7 and no local tax yet; open is an unaudited twin with no tax.
        sql("insert into t_ap_finapbill(fid,forgid,fbizdate,fbillstatus,fiswrittenoff,fsettlestatus,fpricetaxtotal,fpricetaxtotalbase,"
                + "fexchangerate,ftax,ftaxlocamt,fbookdate,funsettleamount) values (?,?,?,'C','1','unsettle',100,700,7,10,0,null,100),"
                + "(?,?,?,'A','0','unsettle',100,700,7,0,0,null,100)", woff, org, RECENT, open, org, RECENT);
        sql("insert into t_ap_finapbill_e(fid,famountbase,fsettleamount,fsettleamountbase) values (?,630,0,0),(?,630,0,0)", woff, open);
        sql("insert into t_ap_finapbilldetailentry(fentryid,fid,fpricetaxtotal,fpricetaxtotalbase,famountbase,ftax,ftaxlocalamt,"
                + "fsettledamt,funsettleamt) values (?,?,100,700,630,10,0,0,100),(?,?,100,700,630,0,0,0,100)", id(), woff, id(), open);

        // Second case: an invoice of 80 and a finance bill built from it, linked row to row in
        // t_botp_link, with partial figures of 7 and 1 on both sides that the upgrade must
        // overwrite.
        long invoice = id(), fromInvoice = id(), invoiceRow = id(), finRow = id();
        sql("insert into t_ap_invoice(fid,forgid,fissuedate,fpricetaxtotal,funrelatedamt,fisreffin) values (?,?,?,80,7,'0')", invoice, org, RECENT);
        sql("insert into t_ap_invoiceentry(fentryid,fid,fpricetaxtotal,frelatedamt,funrelatedamt) values (?,?,80,1,1)", invoiceRow, invoice);
        sql("insert into t_ap_finapbill(fid,forgid,fbizdate,fbillstatus,fsourcebilltype,fpricetaxtotal,fisrefinv) values "
                + "(?,?,?,'C','ap_invoice',80,'1')", fromInvoice, org, RECENT);
        sql("insert into t_ap_finapbill_e(fid,funinvoicedamt) values (?,7)", fromInvoice);
        sql("insert into t_ap_finapbilldetailentry(fentryid,fid,fpricetaxtotal) values (?,?,80)", finRow, fromInvoice);
        sql("insert into t_ap_finapbilldetailentry_e(fentryid,fid,funinvoicedamt,finvoicedamt) values (?,?,1,1)", finRow, fromInvoice);
        sql("insert into t_botp_link(fid,fsentity,fsentrykey,fsbillid,fsentryid,ftentity,ftentrykey,ftbillid,ftentryid) values "
                + "(?,'ap_invoice','entry',?,?,'ap_finapbill','detailentry',?,?)", id(), invoice, invoiceRow, fromInvoice, finRow);

        // Run order here: settle status, tax local amounts and invoice assignment, then the book
        // date plugin, which does its work in the before-SQL hook.
        after(new FinApBillSettleStatusUpgradePlugin());
        after(new FinApTaxLocUpgradePlugin());
        after(new AssignDataUpgradePlugin());
        assertTrue(new BookDateUpgradePlugin().beforeExecuteSqlWithResult("1.0", "1", "ap", "ap.sql").isSuccess());

        // The written-off bill becomes settled, with the whole 100 counted as settled on the
        // header and nothing left unsettled on the row; the unaudited twin keeps unsettle and 100.
        assertEquals("settled", value("select fsettlestatus from t_ap_finapbill where fid = ?", woff));
        assertAmount("100", value("select fsettleamount from t_ap_finapbill_e where fid = ?", woff));
        assertAmount("0", value("select funsettleamt from t_ap_finapbilldetailentry where fid = ?", woff));
        assertEquals("unsettle", value("select fsettlestatus from t_ap_finapbill where fid = ?", open));
        assertAmount("100", value("select funsettleamt from t_ap_finapbilldetailentry where fid = ?", open));
        // Local tax is tax 10 times rate 7, which gives 70 on both header and row; open has tax 0,
        // so it stays 0.
        assertAmount("70", value("select ftaxlocamt from t_ap_finapbill where fid = ?", woff));
        assertAmount("70", value("select ftaxlocalamt from t_ap_finapbilldetailentry where fid = ?", woff));
        assertAmount("0", value("select ftaxlocamt from t_ap_finapbill where fid = ?", open));
        // woff takes its business date as book date, while open's stays null.
        assertEquals(RECENT, value("select fbookdate from t_ap_finapbill where fid = ?", woff));
        assertNull(value("select fbookdate from t_ap_finapbill where fid = ?", open));
        // a bill made from an invoice: both fully related, whatever stood there before
        assertAmount("0", value("select funinvoicedamt from t_ap_finapbill_e where fid = ?", fromInvoice));
        assertAmount("80", value("select finvoicedamt from t_ap_finapbilldetailentry_e where fentryid = ?", finRow));
        assertAmount("0", value("select funrelatedamt from t_ap_invoice where fid = ?", invoice));
        assertAmount("80", value("select frelatedamt from t_ap_invoiceentry where fentryid = ?", invoiceRow));
        // open, never linked to an invoice, is expected to show its full 100 as uninvoiced
        // although no such value was inserted for it.
        assertAmount("100", value("select funinvoicedamt from t_ap_finapbill_e where fid = ?", open));
    }

    @Test
    public void assignUpgradeDeductsEachFinBillOfAnInvoiceFromWhatIsLeftAndClearsTheBillsFlags() {
        long org = initAp();
        long invoice = id(), sixty = id(), forty = id(), row60 = id(), row40 = id();
        sql("insert into t_ap_invoice(fid,forgid,fissuedate,fpricetaxtotal,funrelatedamt,fisreffin) values (?,?,?,100,100,'0')", invoice, org, RECENT);
        sql("insert into t_ap_invoiceentry(fentryid,fid,fpricetaxtotal,frelatedamt,funrelatedamt) values (?,?,100,0,100)", id(), invoice);
        sql("insert into t_ap_finapbill(fid,forgid,fbizdate,fbillstatus,fsourcebilltype,fpricetaxtotal,fisrefinv) values "
                + "(?,?,?,'C','ap_busbill',60,'1'),(?,?,?,'C','ap_busbill',40,'1')", sixty, org, RECENT, forty, org, RECENT);
        sql("insert into t_ap_finapbill_e(fid,funinvoicedamt) values (?,60),(?,40)", sixty, forty);
        sql("insert into t_ap_finapbilldetailentry(fentryid,fid,fpricetaxtotal) values (?,?,60),(?,?,40)", row60, sixty, row40, forty);
        sql("insert into t_ap_finapbilldetailentry_e(fentryid,fid,funinvoicedamt,finvoicedamt) values (?,?,60,0),(?,?,40,0)", row60, sixty,
                row40, forty);
        // Both bills point at the same invoice through their invoice entries, with nothing used
        // yet.
        sql("insert into t_ap_finapbillinventry(fentryid,fid,finvid,fusedamt) values (?,?,?,0),(?,?,?,0)", id(), sixty, invoice, id(), forty,
                invoice);

        after(new AssignDataUpgradePlugin());

        // Worked: 100 less 60 less 40 leaves 0 unrelated on the invoice, and both bills' fisrefinv
        // flags drop to '0'.
        assertAmount("0", value("select funrelatedamt from t_ap_invoice where fid = ?", invoice));
        assertEquals("0", value("select fisrefinv from t_ap_finapbill where fid = ?", sixty));
        assertEquals("0", value("select fisrefinv from t_ap_finapbill where fid = ?", forty));
    }

    @Test
    public void busApUpgradesFillUnwrittenOffNoTaxAmountsAndWriteOffBillsSourceDates() {
        long org = initAp();
        long bill = id(), woff = id(), other = id(), full = id(), part = id();
        // bill is a plain bill, woff is an adjustment whose source is bill, and other is an
        // adjustment with source 0. All have RECENT as business date and no source date.
        sql("insert into t_ap_busbill(fid,forgid,fbizdate,fbillstatus,fisadjust,fsourcebillid,fsrcbizdate,funwoffnotaxamt) values "
                + "(?,?,?,'C','0',0,null,0),(?,?,?,'C','1',?,null,0),(?,?,?,'C','1',0,null,0)", bill, org, RECENT, woff, org, RECENT, bill,
                other, org, RECENT);
        // full has all 113 of 113 left, part has 56.5 of 113 left, and the adjusting row of -56.5
        // points at part.
        sql("insert into t_ap_busbillentry(fentryid,fid,fpricetaxtotal,funwoffamt,famount,flocalamt,ftax,ftaxlocalamt,fiswriteoff,fsrcentryid,"
                + "funwoffnotaxamt,funwofftax) values (?,?,113,113,100,100,13,13,'0',0,0,0),(?,?,113,56.5,100,100,13,13,'0',0,0,0),"
                + "(?,?,-56.5,0,-50,-50,-6.5,-6.5,'0',?,0,0)", full, bill, part, bill, id(), woff, part);

        // The no-tax split runs in the before-SQL hook and the source date fill in the after-SQL
        // hook.
        assertTrue(new BusApUnwoffAmtUpgradePlugin().beforeExecuteSqlWithResult("1.0", "1", "ap", "ap.sql").isSuccess());
        after(new BusApSrcBizDateUpgradePlugin());

        // Half of part is left, so half of its net 100 and tax 13 remain: 50 and 6.5. The header
        // of bill sums its rows to 150, and woff's only row has nothing left, so 0.
        assertAmount("100", value("select funwoffnotaxamt from t_ap_busbillentry where fentryid = ?", full));
        assertAmount("50", value("select funwoffnotaxamt from t_ap_busbillentry where fentryid = ?", part));
        assertAmount("6.5", value("select funwofftax from t_ap_busbillentry where fentryid = ?", part));
        assertAmount("150", value("select funwoffnotaxamt from t_ap_busbill where fid = ?", bill));
        assertAmount("0", value("select funwoffnotaxamt from t_ap_busbill where fid = ?", woff));
        // The adjustment with a source gets RECENT, which is bill's date; the one without a source
        // stays null.
        assertEquals(RECENT, value("select fsrcbizdate from t_ap_busbill where fid = ?", woff));
        assertNull(value("select fsrcbizdate from t_ap_busbill where fid = ?", other));
    }

    @Test
    public void invoiceUpgradesTypeAndBusinessSourceOfReferencedInvoicesAndKeepDownloadsOfAnInitialisedAp() {
        long org = initAp();
        // The base data numbered overseas supplies the id the type upgrade is expected to write.
        Object overseas = TestData.base("bd_invoicetype", "overseas").getPkValue();
        long ref = id(), notRef = id();
        // Both invoices date from OLD; only ref is referenced by a finance bill (fisreffin '1').
        sql("insert into t_ap_invoice(fid,forgid,fissuedate,finvoicetype,finvoicetypeid,fisreffin,fbusinesssource) values "
                + "(?,?,?,'overseas',0,'1',' '),(?,?,?,'unknown',0,'0',' ')", ref, org, OLD, notRef, org, OLD);
        String schedule = "UP-SCH-" + id();
        // An enabled schedule under a fixed task number; with AP initialised it is expected to
        // stay enabled.
        sql("insert into t_sch_schedule(fid,fnumber,fstatus) values (?,'ap_InvoiceDownloadTask_SKDP_S','1')", schedule);

        after(new ApInvoiceInvTypeUpgradePlugin());
        after(new InvoiceBusinessSourceUpgradePlugin());
        after(new ApInvoiceDownLoadTaskUpgradePlugin());

        // ref gets the overseas type id and ap_finapbill as business source, while notRef keeps 0
        // and the blank.
        assertEquals(overseas, value("select finvoicetypeid from t_ap_invoice where fid = ?", ref));
        assertEquals("ap_finapbill", value("select fbusinesssource from t_ap_invoice where fid = ?", ref));
        assertEquals(0L, value("select finvoicetypeid from t_ap_invoice where fid = ?", notRef));
        assertEquals(" ", value("select fbusinesssource from t_ap_invoice where fid = ?", notRef));
        assertEquals("1", value("select fstatus from t_sch_schedule where fid = ?", schedule));
    }

    @Test
    public void settleAndVerifyUpgradesFillRecordBillTypesVerifyDatesAndCloseRowsOfClosedApplications() {
        long org = initAp();
        long type = id(), fin = id(), record = id(), typed = id(), verify = id(), closed = id(), audited = id();
        sql("insert into t_bas_billtype(fid,fnumber,fname,fbillformid) values (?,?,'t','ap_finapbill')", type, "UP-BT-" + type);
        sql("insert into t_ap_finapbill(fid,forgid,fbizdate,fbillstatus,fbilltypeid) values (?,?,?,'C',?)", fin, org, RECENT, type);
        // record's main bill is the finance bill of the new bill type, while typed's main bill is
        // a cas_paybill whose id matches no inserted bill; both start blank.
        sql("insert into t_ap_settlerecord(fid,forgid,fmainbillid,fmainbillentity,fbilltype) values (?,?,?,'ap_finapbill',' '),"
                + "(?,?,?,'cas_paybill',' ')", record, org, fin, typed, org, fin + 1);
        // A verify record with a creation time but no verify date.
        sql("insert into t_ap_verifyrecord(fid,forgid,fcreatetime,fverifydate) values (?,?,?,null)", verify, org, RECENT);
        // closed has status 'D' and audited has 'C'; each gets one row with close status 'A'.
        sql("insert into t_ap_applypaybill(fid,forgid,fbillstatus,fapplydate) values (?,?,'D',?),(?,?,'C',?)", closed, org, RECENT,
                audited, org, RECENT);
        sql("insert into t_ap_applypaybillentry(fentryid,fid,fclosestatus) values (?,?,'A'),(?,?,'A')", id(), closed, id(), audited);

        assertTrue(new ApSettleRecordBillTypeUpgradePlugin().beforeExecuteSqlWithResult("1.0", "1", "ap", "ap.sql").isSuccess());
        after(new FinApVerifyRecordUpgradePlugin());
        after(new ApplyBillRowCloseStatusUpgradePlugin());

        // The record gets the number of its main bill's bill type, and the other stays blank.
        assertEquals("UP-BT-" + type, value("select fbilltype from t_ap_settlerecord where fid = ?", record));
        assertEquals(" ", value("select fbilltype from t_ap_settlerecord where fid = ?", typed));
        // The missing verify date is filled from the creation time.
        assertEquals(RECENT, value("select fverifydate from t_ap_verifyrecord where fid = ?", verify));
        // Rows of the 'D' application turn to 'B', while the 'C' one keeps 'A'.
        assertEquals("B", value("select fclosestatus from t_ap_applypaybillentry where fid = ?", closed));
        assertEquals("A", value("select fclosestatus from t_ap_applypaybillentry where fid = ?", audited));
    }

    @Test
    public void journalUpgradesMovePartnerCopiesToTheMasterAndJournalsToThePaymentsSettleOrg() {
        // Two organisations: the journals' own, and the settle org written on the payment's row.
        long org = initAp(), settleOrg = initAp();
        long master = id(), copy = id(), pay = id(), settle = id(), fin = id(), paid = id();
        // master is its own master, and copy names master as its master.
        sql("insert into t_bd_supplier(fid,fnumber,fname,fmasterid) values (?,?,'s',?),(?,?,'s',?)", master, "UP-S-" + master, master,
                copy, "UP-S-" + copy, master);
        sql("insert into t_cas_paybill(fid,forgid,fbizdate,fbillstatus) values (?,?,?,'C')", pay, org, RECENT);
        sql("insert into t_cas_paybillentry(fentryid,fid,fsettleorgid) values (?,?,?)", id(), pay, settleOrg);
        // Three journals on copy, copy and master, sourced from a settle record, a finance bill
        // and the payment.
        sql("insert into t_ap_journal(fid,forgid,fasstacttype,fasstactid,fbizdate,fsourcebilltype,fsourcebillid) values "
                + "(?,?,'bd_supplier',?,?,'ap_settlerecord',1),(?,?,'bd_supplier',?,?,'ap_finapbill',2),(?,?,'bd_supplier',?,?,'cas_paybill',?)",
                settle, org, copy, RECENT, fin, org, copy, RECENT, paid, org, master, RECENT, pay);

        // Only the settle-record journal moves from copy to master; the finance-bill journal keeps
        // copy.
        after(new SettleRecordJournalUpgradePlugin());
        assertEquals(master, value("select fasstactid from t_ap_journal where fid = ?", settle));
        assertEquals(copy, value("select fasstactid from t_ap_journal where fid = ?", fin));
        // The org move is the journalorgupgrade operation, run for the payment journal alone; it
        // takes the settle org of the payment's row, while the finance-bill journal keeps org.
        assertTrue(OperationServiceHelper.executeOperate("journalorgupgrade", "ap_journal", new Object[]{paid},
                kd.bos.dataentity.OperateOption.create()).isSuccess());
        assertEquals(settleOrg, value("select forgid from t_ap_journal where fid = ?", paid));
        assertEquals(org, value("select forgid from t_ap_journal where fid = ?", fin));
    }

    @Test
    public void journalPartnerUpgradeKeepsASupplierSavedThroughSaveWhichIsItsOwnMaster() {
        long org = initAp(), journal = id();
        kd.bos.dataentity.entity.DynamicObject supplier = TestData.of("bd_supplier", "{number:'UP-SAVED',name:'saved'}");
        // A supplier created through the save operation, whose fmasterid the test expects to equal
        // its own id.
        assertTrue(TestData.operate("save", "bd_supplier", supplier).isSuccess());
        sql("insert into t_ap_journal(fid,forgid,fasstacttype,fasstactid,fbizdate,fsourcebilltype,fsourcebillid) values "
                + "(?,?,'bd_supplier',?,?,'ap_finapbill',3)", journal, org, supplier.getPkValue(), RECENT);

        after(new ApJournalAsstactUpgradePlugin());

        // The journal that points at this supplier keeps that id after the upgrade.
        assertEquals(supplier.getPkValue(), value("select fasstactid from t_ap_journal where fid = ?", journal));
        assertEquals(supplier.getPkValue(), value("select fmasterid from t_bd_supplier where fid = ?", supplier.getPkValue()));
    }

    @Test
    public void materialAndSupplierSavedNamingTheirMasterKeepIt() {
        long master = id();
        // A supplier inserted as its own master.
        sql("insert into t_bd_supplier(fid,fnumber,fname,fmasterid) values (?,?,'s',?)", master, "UP-SM-" + master, master);
        kd.bos.dataentity.entity.DynamicObject head = TestData.of("bd_material", "{number:'UP-MH-" + master + "',name:'head'}");
        assertTrue(TestData.operate("save", "bd_material", head).isSuccess());
        // copy names head by number as its master, and the supplier names master by id.
        kd.bos.dataentity.entity.DynamicObject copy = TestData.of("bd_material", "{number:'UP-MC-" + master + "',name:'copy',masterid:'UP-MH-" + master + "'}");
        kd.bos.dataentity.entity.DynamicObject supplier = TestData.of("bd_supplier", "{number:'UP-SC-" + master + "',name:'copy',masterid:" + master + "}");
        assertTrue(TestData.operate("save", "bd_material", copy).isSuccess());
        assertTrue(TestData.operate("save", "bd_supplier", supplier).isSuccess());

        // head is its own master and copy resolves to head's id, read from fmasteridid; the
        // supplier keeps master.
        assertEquals(head.getPkValue(), value("select fmasteridid from t_bd_material where fid = ?", head.getPkValue()));
        assertEquals(head.getPkValue(), value("select fmasteridid from t_bd_material where fid = ?", copy.getPkValue()));
        assertEquals(master, value("select fmasterid from t_bd_supplier where fid = ?", supplier.getPkValue()));
    }

    @Test
    public void controlUpgradesStopDrawControlsRegisterEnabledOnesAndCloseSchemesOfOrgsClosingByReconciliation() {
        long org = initAp(), other = initAp();
        long config = id(), draw = id(), kept = id(), scheme = id(), otherScheme = id();
        // A stored config row with key AllEntriesIsDrawValidator set to false.
        sql("insert into t_ap_stdconfig(fid,fkey,fvalue) values (?,'AllEntriesIsDrawValidator','false')", config);
        try {
            // draw is the SZJK-PRE-0008 control on finance bill audit, and kept is a payment
            // control on the points 'pay,cancelpay,'.
            sql("insert into t_arap_execcontrol(fid,fnumber,fenable,fbizobjid,fctrlpoint) values (?,'SZJK-PRE-0008','1','ap_finapbill','audit'),"
                    + "(?,?,'1','cas_paybill','pay,cancelpay,')", draw, kept, "UP-CTRL-" + kept);
            // AP parameter ap_007 is true for org and false for other.
            sql("insert into t_bas_sysparameter(fid,forgid,fappid,fdata) values (?,?,'ap','{\"ap_007\":true}'),(?,?,'ap','{\"ap_007\":false}')",
                    id(), org, id(), other);
            // Each org has a reconciliation scheme whose close parameter starts at '0'.
            sql("insert into t_ai_recon_scheme(fid,fbizapp,fuseorg,fcloseparam) values (?,'+HKZHSKFXOX',?,'0'),(?,'+HKZHSKFXOX',?,'0')",
                    scheme, org, otherScheme, other);

            after(new ArApExecControlUpdatePlugin());
            after(new ExecControlRegisterServiceUpdatePlugin());
            assertTrue(new ApClosePeriodUpgradePlugin().beforeExecuteSqlWithResult("1.0", "1", "ap", "ap.sql").isSuccess());

            // draw is expected disabled and kept still enabled.
            assertEquals("0", value("select fenable from t_arap_execcontrol where fid = ?", draw));
            assertEquals("1", value("select fenable from t_arap_execcontrol where fid = ?", kept));
            // kept's control points are expected to register one rule row for each of pay and
            // cancelpay.
            assertEquals(2L, value("select count(*) from t_bas_opbizruleset where fentitynumber = 'cas_paybill' and fbizruleid = "
                    + "'ArApExecControl' and foperation in ('pay','cancelpay')"));
            // Only org, whose ap_007 is true, gets its scheme's close parameter set to '1'.
            assertEquals("1", value("select fcloseparam from t_ai_recon_scheme where fid = ?", scheme));
            assertEquals("0", value("select fcloseparam from t_ai_recon_scheme where fid = ?", otherScheme));
        } finally {
            // These rows carry a fixed key and a fixed number, so they are deleted even when an
            // assertion fails.
            sql("delete from t_ap_stdconfig where fid = ?", config);
            sql("delete from t_arap_execcontrol where fid in (?, ?)", draw, kept);
        }
    }

    @Test
    public void otherAppsUpgradesMergeApsAmountTypesAndStripTheInvoicePrefixOfRimExpenses() {
        initAp();
        long kept = id(), entry = id(), otherExpense = id(), expense = id();
        // Two amount types of the same app, one with the fixed id 768869429894187008, plus an
        // entry under that fixed id.
        sql("insert into t_ai_amounttype(fid,fbizapp) values (768869429894187008,'+HKZHSKFXOX'),(?,'+HKZHSKFXOX')", kept);
        sql("insert into t_ai_amounttypeentry(fentryid,fid) values (?,768869429894187008)", entry);
        // Two expenses whose ids carry the 'ap_invoice_' prefix, one of type ap_invoice and one of
        // er_dailyreimbursebill; only the first also gets a cover relation.
        sql("insert into t_rim_expense(fid,fexpense_id,fexpense_type,fentityid,fresource) values (?,?,'ap_invoice','ap_invoice','4'),"
                + "(?,?,'er_dailyreimbursebill','er_dailyreimbursebill','4')", expense, "ap_invoice_" + expense, otherExpense,
                "ap_invoice_" + otherExpense);
        sql("insert into t_rim_cover_relation(fid,fexpense_id) values (?,?)", expense, "ap_invoice_" + expense);

        after(new AiAmountTypeUpgradePlugin());
        after(new ApRimExpenseUpgradePlugin());

        // The fixed-id amount type is gone and its entry now belongs to kept.
        assertEquals(0L, value("select count(*) from t_ai_amounttype where fid = 768869429894187008"));
        assertEquals(kept, value("select fid from t_ai_amounttypeentry where fentryid = ?", entry));
        // The ap_invoice expense loses the prefix in both tables, while the reimbursement one
        // keeps it.
        assertEquals(String.valueOf(expense), value("select fexpense_id from t_rim_expense where fid = ?", expense));
        assertEquals(String.valueOf(expense), value("select fexpense_id from t_rim_cover_relation where fid = ?", expense));
        assertEquals("ap_invoice_" + otherExpense, value("select fexpense_id from t_rim_expense where fid = ?", otherExpense));
    }

    /** an organisation whose AP has finished initialisation */
    private static long initAp() {
        // Each call makes a new org with an initialisation finished at OLD in settle model '1';
        // tests that need two orgs call it twice.
        long org = id();
        sql("insert into t_org_org(fid,fnumber,fname) values (?,?,'upgrade')", org, "UP-ORG-" + org);
        sql("insert into t_ap_init(fid,forgid,fisfinishinit,fstartdate,fsettlemodel) values (?,?,'1',?,'1')", id(), org, OLD);
        return org;
    }

    /**
     * Runs a plugin's after-SQL hook with the fixed arguments used throughout and fails the test
     * unless it reports success.
     */
    private static void after(IUpgradeService plugin) {
        assertTrue(plugin.afterExecuteSqlWithResult("1.0", "1", "ap", "ap.sql").isSuccess());
    }

    /**
     * Global ids keep every inserted row distinct across tests and runs.
     */
    private static long id() {
        return DB.genGlobalLongId();
    }

    private static void sql(String sql, Object... params) {
        DB.execute(AP, sql, params);
    }

    /**
     * Collects the first column of every row and fails unless there is exactly one.
     */
    private static Object value(String sql, Object... params) {
        List<Object> values = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet("UpgradeJobsTest", AP, sql, params)) {
            for (Row row : rows) {
                values.add(row.get(0));
            }
        }
        assertEquals(1, values.size());
        // Numbers other than BigDecimal become Long so they equal the long ids and counts they are
        // compared with, as in assertEquals(2L, count). BigDecimal amounts, strings and timestamps
        // come back as read.
        return values.get(0) instanceof Number && !(values.get(0) instanceof BigDecimal) ? ((Number) values.get(0)).longValue() : values.get(0);
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 100 matches 100.00; a value that is not a BigDecimal fails
        // with a ClassCastException.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }
}
