// Stand-in for the AR/AP common module: settlement by a saved settle scheme; the subclass names templates and log entity
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.helper.SettleBills;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class SchemeSettleService {
    /** relation: main entity, assistant entity, and "across" when one side is AP's and the other AR's (settle relations a scheme rule may name) */
    private static final Map<String, String[]> ENTITIES = new HashMap<>();

    static {
        ENTITIES.put("appaysettle", new String[]{"ap_finapbill", "cas_paybill"});
        ENTITIES.put("apself", new String[]{"ap_finapbill", "ap_finapbill"});
        ENTITIES.put("payself", new String[]{"cas_paybill", "cas_paybill"});
        ENTITIES.put("aparsettle", new String[]{"ap_finapbill", "ar_finarbill", "across"});
        ENTITIES.put("payrecsettle", new String[]{"cas_paybill", "cas_recbill", "across"});
        ENTITIES.put("apreceivesettle", new String[]{"ap_finapbill", "cas_recbill", "across"});
    }

    protected abstract AbstractSettleTemplate getSettleService(String settleRelation);

    protected abstract String getSettleLogEntity();

    /**
     * settles, for each org of the scheme and each of its rules in turn, the org's main bills against its assistant bills of
     * the rule's relation (those the rule's filters pass, settleable and with something left), bills of one currency and one
     * partner together; a partner across AP and AR (supplier against customer) is the internal company both stand for. Each
     * rule of an org runs in its own transaction and leaves a log row (its records, or why it failed).
     */
    public void schemeSettle(DynamicObject scheme) {
        List<DynamicObject> logs = new ArrayList<>();
        for (DynamicObject orgRow : scheme.getDynamicObjectCollection("orgentry")) {
            DynamicObject org = orgRow.getDynamicObject("org");
            if (org == null) {
                continue;
            }
            for (DynamicObject rule : scheme.getDynamicObjectCollection("ruleentry")) {
                String relation = rule.getString("settlerelation");
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject(getSettleLogEntity());
                log.set("scheme", scheme.getPkValue());
                log.set("org", org);
                log.set("settlerelation", relation);
                log.set("executetime", new Date());
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        log.set("recordcount", settle(org.getPkValue(), relation, rule.getString("mainfilter"), rule.getString("asstfilter")));
                    } catch (KDException | IllegalArgumentException e) {
                        tx.markRollback();
                        log.set("message", e.getMessage());
                    }
                }
                logs.add(log);
            }
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /** settles the org's bills of one rule; answers the number of settle records made */
    private int settle(Object orgId, String relation, String mainFilter, String asstFilter) {
        String[] entities = ENTITIES.get(relation);
        if (entities == null) {
            throw new IllegalArgumentException("A settle scheme cannot settle the relation " + relation + ".");
        }
        boolean across = entities.length > 2;
        Map<String, List<DynamicObject>> mains = group(bills(entities[0], orgId, mainFilter), across);
        Map<String, List<DynamicObject>> assts = group(bills(entities[1], orgId, asstFilter), across);
        AbstractSettleTemplate template = getSettleService(relation);
        int records = 0;
        for (Map.Entry<String, List<DynamicObject>> e : mains.entrySet()) {
            List<DynamicObject> others = assts.get(e.getKey());
            if (others == null) {
                continue;
            }
            SettleSchemeVO vo = new SettleSchemeVO();
            vo.setSettle(true);
            vo.setSchemeSettle(true);
            template.settle(e.getValue().toArray(new DynamicObject[0]), others.toArray(new DynamicObject[0]), vo,
                    SettleTypeEnum.AUTO.getValue());
            records += vo.getRecordPks() == null ? 0 : vo.getRecordPks().size();
        }
        return records;
    }

    /** the org's settleable bills of the entity with something left, that pass the filter, oldest first */
    private static DynamicObject[] bills(String entity, Object orgId, String filter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("billstatus", "=", SettleBills.settleStatus(entity)));
        filters.add(SettleBills.unsettledFilter(entity));
        if (filter != null && !filter.trim().isEmpty()) {
            filters.add(QFilter.of(filter));
        }
        return BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]), "bizdate");
    }

    /** bills by currency and partner (across AP and AR: the partner's internal company; bills of other partners stay out) */
    private static Map<String, List<DynamicObject>> group(DynamicObject[] bills, boolean across) {
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            Object[] partner = SettleBills.partner(bill);
            Object key = partner[1];
            if (across) {
                DynamicObject p = QueryServiceHelper.queryOne((String) partner[0], "internal_company",
                        new QFilter[]{new QFilter("id", "=", partner[1])});
                key = p == null ? 0L : p.getLong("internal_company");
                if (((Long) key) == 0L) {
                    continue;
                }
            }
            groups.computeIfAbsent(bill.getLong("currency.id") + "|" + key, k -> new ArrayList<>()).add(bill);
        }
        return groups;
    }
}
