/*
 * Automatically settles deposit bills by treating them as the assistant side and looking up their
 * upstream finance payables through botp source links as the main side. It rejects calls made from
 * the main side. The scheme it builds is flagged for deposit auto-settlement and for botp-linked
 * bills only, and it hands both sides to PremSettleService with the AUTO type. If no upstream link
 * is found, it raises a business exception instead of settling.
 */
package kd.fi.ap.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * <h1>保证金自动结算服务</h1>
 *
 */
public class PremAutoSettleService extends AbsAutoSettleService {
    
    private final static Log logger = LogFactory.getLog(PremAutoSettleService.class);
    
    private PremSettleService service = new PremSettleService();

    /**
     * 自动结算入口
     * 
     * @param obj 对象
     * @param isMain 主/辅方
     */
    public void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException {
        // Wraps the single bill in a one-element array so that both entry points share the batch
        // path.
        batchAutoSettle(new DynamicObject[] {obj}, isMain);
    }

    /**
     * 批量自动结算入口
     * 
     * @param objs 对象列表
     * @param isMain 主/辅方
     */
    public void batchAutoSettle(DynamicObject[] objs, boolean isMain) throws KDBizException {
        // A main-side call is rejected with a localized business exception before any query runs.
        if (isMain) {
            throw new KDBizException(ResManager.loadKDString("质保金业务不支持由主方（上游单据）发起的结算！", "PremAutoSettleService_0", "fi-ap-mservice"));
        }
        // 构造结算方案
        SettleSchemeVO scheme = new SettleSchemeVO();
        // 保证金专用
        scheme.setPremAutoSettle(true);
        // 只处理通过botp关联起来的单据
        scheme.setOnlyByBotp(true);
        // 查询主对象
        DynamicObject[] mains = getMainObjs(objs);
        // The supplied bills become the assistant side, settled against the upstream payables
        // loaded by getMainObjs.
        service.settle(mains, objs, scheme, SettleTypeEnum.AUTO.getValue());
    }
    
    /**
     * 查询botp关联的上游财务应付单作为主对象，
     * 只取已审核且存在未结算金额的单据
     * 
     * @param objs 辅方对象
     * @return 主对象
     */
    private DynamicObject[] getMainObjs(DynamicObject[] objs) {
        List<Long> billIds = new ArrayList<>(2);
        List<Long> entryIds = new ArrayList<>(2);
        // 获取本单据及分录ids
        for (DynamicObject obj : objs) {
            billIds.add(obj.getLong("id"));
            DynamicObjectCollection entry = obj.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : entry) {
                entryIds.add(row.getLong("id"));
            }
        }
        Set<Long> souBillIdSet = new HashSet<>(2);
        // 获取botp关联的上游财务应付单ids
        if (billIds.size() > 0) {
            // Looks up the nearest source ap_finapbill records for these bills and their detail
            // entries. The source ids of all bills are pooled into one set, so duplicates
            // collapse.
            Map<Long, List<Long>> sourceBillMap = BOTPNewHelper.loadNearSourceBillIds("ap_finapbill", "detailentry",
                    billIds.toArray(new Long[0]), entryIds.toArray(new Long[0]), "ap_finapbill");
            for (Map.Entry<Long, List<Long>> sourceBillIds : sourceBillMap.entrySet()) {
                souBillIdSet.addAll(sourceBillIds.getValue());
            }
        }
        // 查询上游财务应付单，过滤已全部结算的
        if (souBillIdSet.size() > 0) {
            QFilter[] filter = new QFilter[] { new QFilter("id", "in", souBillIdSet), new QFilter("billstatus", "=", "C"),new QFilter("detailentry.unsettleamt", "!=", 0) };
            DynamicObject[] mainBills = FinApBillHandleHelper.load(filter);
            // Logs the loaded main bills before they are returned.
            logger.info("主方对象" + Arrays.toString(mainBills));
            return mainBills;
        }
        // Reached when no source id is found, which includes the case where objs is empty.
        throw new KDBizException(ResManager.loadKDString("数据错误，找不到本单据与上游财务应付单的关联关系！", "PremAutoSettleService_1", "fi-ap-mservice"));
    }
    
    /**
     * 获取结算服务
     * 
     * @param settleRelation 结算关系
     * @return 结算服务抽象类
     */
    public AbstractSettleTemplate getSettleService(String settleRelation) {
        // Delegates to SettleServiceFactory, separately from the service field that
        // batchAutoSettle uses.
        return SettleServiceFactory.getService(settleRelation);
    }
}
