-- Tables of other products (and AP's own tables without an entity) that AP's raw SQL reads or writes; booleans CHAR(1)
-- voucher / reconciliation (ai)
CREATE TABLE IF NOT EXISTS t_ai_amounttype (fid BIGINT, fbizapp VARCHAR);
CREATE TABLE IF NOT EXISTS t_ai_amounttypeentry (fentryid BIGINT, fid BIGINT);
CREATE TABLE IF NOT EXISTS t_ai_recdatarule (fid BIGINT, fenable CHAR(1));
CREATE TABLE IF NOT EXISTS t_ai_recon_scheme (fid BIGINT, fbizapp VARCHAR, fuseorg BIGINT, fcloseparam CHAR(1));
-- AP voucher-sync task rows (no entity)
CREATE TABLE IF NOT EXISTS t_ap_taskcollaborate (fid BIGINT, fbillid BIGINT, frequestid VARCHAR);
-- cost accounting (t_cal_costaccount is the table of cal_bd_costaccount)
CREATE TABLE IF NOT EXISTS t_cal_calpolicy (fid BIGINT, fsupporttaxamt CHAR(1));
CREATE TABLE IF NOT EXISTS t_cal_costesbillexpense (fentryid BIGINT, fid BIGINT, festimateamount DECIMAL(38,10), festimatetaxamount DECIMAL(38,10));
CREATE TABLE IF NOT EXISTS t_cal_feerecordentry (fentryid BIGINT, fid BIGINT, fbilltypeid BIGINT, fbillentryid BIGINT, fshareamount DECIMAL(38,10));
-- expense (er)
CREATE TABLE IF NOT EXISTS t_er_billtype (fid BIGINT, fnumber VARCHAR, fenable CHAR(1));
CREATE TABLE IF NOT EXISTS t_er_expenseitem (fid BIGINT, fnumber VARCHAR, fname VARCHAR, fcompanyid BIGINT, fpic VARCHAR, fisvactax CHAR(1),
  fcreateorgid BIGINT, fisshowinmob CHAR(1), fisdefault CHAR(1), fmasterid BIGINT, fctrlstrategy VARCHAR, fcreatetime TIMESTAMP,
  fenable CHAR(1), fexpenseitemicon VARCHAR, frelbilltype VARCHAR, flevel INT, flongnumber VARCHAR, fdisablerid BIGINT, fpiccoclor VARCHAR,
  ftaxrate DECIMAL(38,10), foffset CHAR(1), fisreimburseamountctl CHAR(1), fdisabledate TIMESTAMP, forgid BIGINT, fstatus VARCHAR,
  fparentid BIGINT, freimburseamountctlmethod VARCHAR, fisrelatedvehicle CHAR(1), fisleaf CHAR(1), fmodifierid BIGINT, fpicurl VARCHAR,
  fiscommon CHAR(1), fmodifytime TIMESTAMP, fcomment VARCHAR, fcreatorid BIGINT);
CREATE TABLE IF NOT EXISTS t_er_expenseitem_l (fpkid VARCHAR, fid BIGINT, flocaleid VARCHAR, fname VARCHAR, ffullname VARCHAR);
CREATE TABLE IF NOT EXISTS t_er_expenseitembill (fid BIGINT, fexpenseitemid BIGINT, fcreateorgid BIGINT, forgid BIGINT, fmasterid BIGINT,
  fstatus VARCHAR, fctrlstrategy VARCHAR, fname VARCHAR, fnumber VARCHAR, fcreatetime TIMESTAMP, fbilltypeid BIGINT, fmodifierid BIGINT,
  fenable VARCHAR, fmodifytime TIMESTAMP, fcreatorid BIGINT);
-- invoice cloud (rim; t_rim_expense_relation is the table of rim_expense_relation)
CREATE TABLE IF NOT EXISTS t_rim_expense (fid BIGINT, fexpense_id VARCHAR, fexpense_type VARCHAR, fentityid VARCHAR, fresource VARCHAR);
CREATE TABLE IF NOT EXISTS t_rim_attach_relation (fid BIGINT, fexpense_id VARCHAR);
CREATE TABLE IF NOT EXISTS t_rim_cover_relation (fid BIGINT, fexpense_id VARCHAR);
-- scheduler (sch)
CREATE TABLE IF NOT EXISTS t_sch_taskdefine (fid VARCHAR, fnumber VARCHAR);
CREATE TABLE IF NOT EXISTS t_sch_taskdefine_l (fpkid VARCHAR, fid VARCHAR, fname VARCHAR);
CREATE TABLE IF NOT EXISTS t_sch_job (fid VARCHAR, fnumber VARCHAR);
CREATE TABLE IF NOT EXISTS t_sch_job_l (fpkid VARCHAR, fid VARCHAR, fname VARCHAR);
CREATE TABLE IF NOT EXISTS t_sch_schedule (fid VARCHAR, fnumber VARCHAR, fstatus CHAR(1));
CREATE TABLE IF NOT EXISTS t_sch_schedule_entry (fentryid VARCHAR, fid VARCHAR);
CREATE TABLE IF NOT EXISTS t_sch_schedule_l (fpkid VARCHAR, fid VARCHAR, fname VARCHAR);
-- purchase parameters (scm/pur IBillGenericService.isCQConfig)
CREATE TABLE IF NOT EXISTS t_pur_param (fkey VARCHAR, fvalue VARCHAR);
-- purchase's collaboration copy of in-stock rows: what AP verified (IVerifyService), whether the supplier reconciled them
-- (ICancelVerifyService), and the invoice rows purchasing keeps for them (IBillGenericService.updatePurInvoiceEntry)
CREATE TABLE IF NOT EXISTS t_pur_verifyentry (fentity VARCHAR, fbillid BIGINT, fentryid BIGINT, fverifyqty DECIMAL(38,10),
    fverifybaseqty DECIMAL(38,10), freconciled CHAR(1));
CREATE TABLE IF NOT EXISTS t_pur_invoiceentry (fentity VARCHAR, fbillid BIGINT, fentryid BIGINT, fapbillid BIGINT);
