/*
 * Runs the configured in-process control checks for an entity and operation against a set of
 * bills, and returns a message for each failing bill id. It reads the control records and creates
 * each record's plugin class as a validator. It gathers the fields those validators and their data
 * filter formulas need, loads the bills once with those fields, then lets each validator check
 * only the bills that match its filter and are not yet flagged. An empty map means no control
 * applied or every bill passed.
 */
package kd.fi.ap.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;
import kd.fi.arapcommon.helper.BOTPConditionHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 事中监控校验服务
 */
public class ExecControlService {
    private static final Log logger = LogFactory.getLog(ExecControlService.class);

    /**
     * 执行事中监控校验
     * @param entityKey 入口参数：实体标识
     * @param opName 入口参数：操作名
     * @param billIds 入口参数：单据id
     * @return 返回值：监控不通过信息map, key:单据id, value:错误信息
     */
    public Map<Long, String> getExecControlInfo(String entityKey, String opName, Set<Long> billIds) {

        Map<Long, String> result = new HashMap<>(64);
        logger.info("ExecControlService getExecControlInfo entityKey is " + entityKey + ",opName is " + opName);
        // A blank entity or operation, no control records, or no loaded bills each return the
        // empty map, so nothing blocks the operation.
        if (EmptyUtils.isEmpty(entityKey) || EmptyUtils.isEmpty(opName)) {
            return result;
        }

        // 获取事中控制基础资料
        DynamicObject[] execControls = ExecCtrlHelper.getNormalExecControl(entityKey, opName);
        if (ObjectUtils.isEmpty(execControls)) {
            return result;
        }

        // 从基础资料预热需要查询的单据字段
        List<IOthersExecCtrlService> controlValidators = new ArrayList<>(64);
        Map<String, String> billDataFilterJsonMap = new HashMap<>(64);
        Set<String> selectors = new HashSet<>(64);
        for (DynamicObject execControl : execControls) {
            String dataFilterJson = execControl.getString("datafilterjson_tag");
            try {
                // The plugin field must hold a fully qualified class name. A missing class or a
                // bean error becomes a configuration error naming the business object.
                IOthersExecCtrlService execControlValidator = (IOthersExecCtrlService) BeanFactory.getBean(Class.forName(execControl.getString("plugin")));
                controlValidators.add(execControlValidator);
                selectors.addAll(execControlValidator.preparePropertys());
                // Filters are keyed by plugin class name, so two records with the same plugin
                // share the last filter read.
                billDataFilterJsonMap.put(execControl.getString("plugin"), dataFilterJson);
                selectors.addAll(BOTPConditionHelper.getFormulaFieldsName(entityKey, dataFilterJson));
            } catch (KDException | ClassNotFoundException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("事中监控配置错误,请确认实体对象为【%1$s】的事中监控基础资料是否配置正确。", "ExecControlService_0", "fi-ap-mservice", new Object[0]), execControl.getString("bizobj.name")));
            }
        }
        logger.info("ExecControlService getExecControlInfo controlValidators size : " + controlValidators.size());

        // 查询需要校验的单据
        DynamicObject[] otherBills = BusinessDataServiceHelper.load(entityKey, String.join(",", selectors),
                new QFilter[]{new QFilter("id", "in", billIds)});
        if (ObjectUtils.isEmpty(otherBills)) {
            return result;
        }

        // 调用事中监控API进行校验
        for (IOthersExecCtrlService validator : controlValidators) {
            // The lookup uses the validator's runtime class name, which matches the key only when
            // the bean's class is the plugin class itself.
            String dataFilterJson = billDataFilterJsonMap.get(validator.getClass().getName());
            List<DynamicObject> needValidatorBills = new ArrayList<>(64);
            for (DynamicObject otherBill : otherBills) {
                // A bill already flagged by an earlier validator is not passed to later ones, so
                // later validators do not see it.
                if (result.containsKey(otherBill.getLong("id"))) {
                    continue;
                }
                boolean isMatch = BOTPConditionHelper.isMatch(otherBill, dataFilterJson);
                if (isMatch) {
                    needValidatorBills.add(otherBill);
                }
            }
            if (needValidatorBills.isEmpty()) {
                continue;
            }
            // Validators run only when at least one bill matched their filter; their messages are
            // merged into the result by bill id.
            Map<Long, String> messageMap = validator.validate(needValidatorBills.toArray(new DynamicObject[0]));
            if (EmptyUtils.isNotEmpty(messageMap)) {
                result.putAll(messageMap);
            }
        }
        return result;
    }

}
