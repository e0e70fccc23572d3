/*
 * Seeds, through the "sys" route, one expense item with a fixed id. Alongside it goes its zh_CN
 * name row and four T_ER_ExpenseItemBill rows linking that item to four bill type ids. All inserts
 * are skipped when a t_er_expenseitem row with that id already exists, so running the upgrade
 * again adds nothing. It runs before the upgrade SQL, and a failure is caught and reported through
 * the result map rather than thrown.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.helper.ArApHelper;

public class ErExpenseitemeditRetentionUpgradePlugin implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // On the normal path the map stays empty, so the UpgradeResult is built from an empty map;
        // only the catch block fills it.
        Map<String, Object> resultMap = new HashMap<>(4);
        boolean success = true;
        try {
            doUpgrade();
        } catch (Exception e) {
            String log = ArApHelper.getStackTraceMessage(e);
            String info = log;
            // success is still true here, so a failure is reported only through the log and info
            // entries carrying the stack trace.
            resultMap.put("success", success);
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", info);
        }
        return new UpgradeResult(resultMap);
    }

    /**
     * 执行升级
     */
    private void doUpgrade() {
        // 质保金固定ID
        DBRoute sys = DBRoute.of("sys");
        // The id checked here is the same one used as FID and FMASTERID in the inserts below and
        // as fexpenseitemid in the link rows, so these values must stay in step.
        String sql = "select fid  from t_er_expenseitem WHERE fid = 743351311126277120";
        DataSet expenseitemDataSet = DB.queryDataSet("ErExpenseitemeditRetention",sys,sql);
        // Only the item row is checked; if it exists, none of the six inserts run, including the
        // name and link rows.
        if (!expenseitemDataSet.hasNext()) {
            String insertSql = "INSERT INTO t_er_expenseitem(FCOMPANYID,FPIC,FISVACTAX,FCREATEORGID,FISSHOWINMOB,FISDEFAULT,FMASTERID,FCTRLSTRATEGY,FCREATETIME,FENABLE,FEXPENSEITEMICON,FRELBILLTYPE,FLEVEL,FLONGNUMBER,FDISABLERID,FID,FPICCOCLOR,FTAXRATE,FOFFSET,FISREIMBURSEAMOUNTCTL,FDISABLEDATE,FORGID,FSTATUS,FPARENTID,FREIMBURSEAMOUNTCTLMETHOD,FNUMBER,FNAME,FISRELATEDVEHICLE,FISLEAF,FMODIFIERID,FPICURL,FISCOMMON,FMODIFYTIME,FCOMMENT,FCREATORID) VALUES (0,' ','0',100000,'0','0',743351311126277120,'5','2023-10-28 00:00:00','1','/icons/mobile/shortcut_entrance/icon_more_80_80.png,#fffff','财务应付单;暂估应付单;财务应收单;暂估应收单',2,'FY003.004',0,743351311126277120,' ',0,'0','0',null,100000,'C',712795294839993344,'A','FY003.004',' ','0','1',1,' ','0','2023-10-28 00:00:00',' ',1);";
            // The localised name row shares the item's FID and holds the zh_CN name and full name.
            String insertSql_l = "INSERT INTO t_er_expenseitem_l(FID,FPKID,FLOCALEID,FNAME,FFULLNAME) VALUES (743351311126277120,'0A=A+9M1GDBT','zh_CN','质保金','质保金');";
            // The four link rows differ only in their own fid and in fbilltypeid; each ties the
            // fixed item id to one bill type.
            String insertBill1 = "INSERT INTO T_ER_ExpenseItemBill(fid,fexpenseitemid,fcreateorgid,forgid,fmasterid,fstatus,fctrlstrategy,fname,fnumber,fcreatetime,fbilltypeid,fmodifierid,fenable,fmodifytime,fcreatorid) VALUES (1189046810774103041,743351311126277120,100000,0,0,'A',' ',' ',' ',NULL,889101214380213248,0,'1 ',NULL,0);";
            String insertBill2 = "INSERT INTO T_ER_ExpenseItemBill(fid,fexpenseitemid,fcreateorgid,forgid,fmasterid,fstatus,fctrlstrategy,fname,fnumber,fcreatetime,fbilltypeid,fmodifierid,fenable,fmodifytime,fcreatorid) VALUES (1189046810774103042,743351311126277120,100000,0,0,'A',' ',' ',' ',NULL,889101284567695360,0,'1 ',NULL,0);";
            String insertBill3 = "INSERT INTO T_ER_ExpenseItemBill(fid,fexpenseitemid,fcreateorgid,forgid,fmasterid,fstatus,fctrlstrategy,fname,fnumber,fcreatetime,fbilltypeid,fmodifierid,fenable,fmodifytime,fcreatorid) VALUES (1189046810774103043,743351311126277120,100000,0,0,'A',' ',' ',' ',NULL,861471841162633216,0,'1 ',NULL,0);";
            String insertBill4 = "INSERT INTO T_ER_ExpenseItemBill(fid,fexpenseitemid,fcreateorgid,forgid,fmasterid,fstatus,fctrlstrategy,fname,fnumber,fcreatetime,fbilltypeid,fmodifierid,fenable,fmodifytime,fcreatorid) VALUES (1189046810774103044,743351311126277120,100000,0,0,'A',' ',' ',' ',NULL,889100682559242240,0,'1 ',NULL,0);";
            // The item row is inserted first, then its name row and the four link rows, one
            // statement at a time.
            DB.execute(sys,insertSql);
            DB.execute(sys,insertSql_l);
            DB.execute(sys,insertBill1);
            DB.execute(sys,insertBill2);
            DB.execute(sys,insertBill3);
            DB.execute(sys,insertBill4);
        }
    }

}
