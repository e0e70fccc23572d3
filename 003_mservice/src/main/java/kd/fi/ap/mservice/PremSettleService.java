/*
 * Settles deposits against finance payables. The main-side VOs come from the base class, but each
 * VO's unsettled amount is replaced by a locked amount taken from plan entries or detail entries,
 * depending on the scheme's entry parameter. Assistant VOs are built by a shared helper. After
 * settlement, the main bills are written back in two groups, chosen from a customer-level switch,
 * each bill's settleversion and an org-level switch. One group goes through the older pre-settle
 * write-back and the other through the newer finance payable writer. Assistant bills are not
 * written back.
 */
package kd.fi.ap.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.settle.writeback.FinApSettleWriteBacker;
import kd.fi.arapcommon.service.settle.writeback.SettleWriteBackerParam;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.writeback.settle.PreSettleWBService;

/**
 * <h1>保证金核销服务</h1>
 *
 */
public class PremSettleService extends AbstractApSettleService {
    /**
     * 构造主对象VO列表
     *
     * @param mains 主对象
     * @return 主对象VO列表
     */
    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        // Starts from the base class VOs and then caps each one at a locked amount, so that only
        // the locked portion is settled.
        List<BillSettleVO> mainListVO = super.getMainListVO(mains);
        // 未结算金额取锁定金额
        if (2 == this.scheme.getSettleEntryParam()) {
            // With entry parameter 2, VO entry ids are matched against planentity rows and
            // planlockedamt; otherwise they are matched against detailentry rows and lockedamt.
            for (BillSettleVO vo : mainListVO) {
                for (DynamicObject main : mains) {
                    DynamicObjectCollection planEntrys = main.getDynamicObjectCollection("planentity");
                    for (DynamicObject planEntry : planEntrys) {
                        if (planEntry.getLong("id") != vo.getEntryId()) {
                            continue;
                        }
                        // The break leaves only the entry loop, so the remaining mains are still
                        // scanned. A VO with no matching entry keeps the amount the base class
                        // gave it.
                        vo.setEntryUnSettleAmt(planEntry.getBigDecimal("planlockedamt"));
                        // 跳出循环
                        break;
                    }

                }
            }
        } else {
            for (BillSettleVO vo : mainListVO) {
                for (DynamicObject main : mains) {
                    DynamicObjectCollection planEntrys = main.getDynamicObjectCollection("detailentry");
                    for (DynamicObject planEntry : planEntrys) {
                        if (planEntry.getLong("id") != vo.getEntryId()) {
                            continue;
                        }
                        // Same matching rule as the plan branch, reading lockedamt from the detail
                        // entry.
                        vo.setEntryUnSettleAmt(planEntry.getBigDecimal("lockedamt"));
                        // 跳出循环
                        break;
                    }

                }
            }
        }

        return mainListVO;
    }

    /**
     * 构造辅方对象VO列表
     *
     * @param assts 辅方对象
     * @return 辅方对象VO列表
     */
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return FinApBillHandleHelper.getAsstListVOForPremAndTransfor(assts, scheme);
    }

    /**
     * 获取结算关系
     *
     * @return 结算关系
     */
    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.PREMSETTLE.getValue();
    }

    /**
     * 批量回写主对象结算数据
     *
     * @param voList
     * @param scheme
     */
    @Override
    protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        // 获取主方对象id列表
        Set<Long> billIdSet = voList.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
        // 取主方对象结算版本值
        DynamicObject[] apBills = BusinessDataServiceHelper.load("ap_finapbill", "id,org,settleversion",
            new QFilter[]{new QFilter("id", "in", billIdSet)});
        // Maps each loaded payable's id to its settleversion string for the routing loop below.
        Map<Long, String> billVersion = new HashMap<>(8);
        for (DynamicObject apBill : apBills) {
            billVersion.put(apBill.getLong("id"), apBill.getString("settleversion"));
        }
        List<SettleRecordVO> oldList = new ArrayList<>(8);
        List<SettleRecordVO> newList = new ArrayList<>(8);

        // The org-level switch is read once, from the org of the first loaded bill, and applied to
        // every record.
        boolean allowNewSettleByOrg = SettleVersionServiceHelper.isAllowNewSettleByOrg(
            apBills[0].getLong("org.id"));
        // 客户级前置控制
        boolean newCustomerUseNewSettle = SettleVersionServiceHelper.isNewCustomerUseNewSettle();

        // 根据组织配置、客户级前置控制参数、结算版本值，拆分数据回写新老结算
        for (SettleRecordVO vo : voList) {
            // 主方对象id
            long mainBillId = vo.getMainBillId();
            // 本行数据的主方对象结算版本值
            String version = billVersion.get(mainBillId);
            // 客户级前置控制，走新结算回写
            if (newCustomerUseNewSettle) {
                // Routing order: the customer-level switch decides first. Otherwise a version of
                // "0" or "" goes to the old list, and any other version, including null for a bill
                // that was not loaded, follows the org switch. For example, with the customer
                // switch off, version "1" and the org allowing it, the record goes to the new
                // list.
                newList.add(vo);
            } else if ("0".equals(version) || "".equals(version)) {
                // 结算版本值为空或0，走老结算
                oldList.add(vo);
            } else if (allowNewSettleByOrg) {
                // 业务组织级前置控制，走新结算回写
                newList.add(vo);
            } else {
                // 业务组织级前置控制，走老结算回写
                oldList.add(vo);
            }
        }
        // 老结算单据回写
        if (oldList.size() > 0) {
            // Each write-back runs only when its list is non-empty. The old list goes through the
            // pre-settle write-back bean.
            PreSettleWBService preWBService = (PreSettleWBService) BeanFactory.getBean(PreSettleWBService.class);
            preWBService.writeBack(oldList, scheme);
        }
        // 新结算单据回写
        if (newList.size() > 0) {
            FinApSettleWriteBacker finApSettleWriteBacker = (FinApSettleWriteBacker) BeanFactory.getBean(
                FinApSettleWriteBacker.class);
            // The new writer is given the scheme and the ap_finapbill entity before
            // writeBackAsMain writes these records back as the main side.
            finApSettleWriteBacker.initParam(new SettleWriteBackerParam(scheme, "ap_finapbill"));
            finApSettleWriteBacker.writeBackAsMain(newList);
        }
    }

    /**
     * This override leaves assistant bills untouched.
     */
    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO schemeVO) {
    }

}
