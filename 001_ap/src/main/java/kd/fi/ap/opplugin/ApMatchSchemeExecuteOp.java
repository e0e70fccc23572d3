/*
 * Runs automatic matching for each selected match scheme. For each scheme it picks a match service
 * from the scheme's match rule and loads the org's candidate invoices in issue-date order. It then
 * matches them one invoice at a time: the service builds results for the invoice and loads the
 * bills to match, and the results are turned into match-invoice records saved through the save
 * operation. An invoice with nothing to match is logged instead of saved.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.invoicematch.helper.MatchSchemeConverter;
import kd.fi.ap.business.invoicematch.match.AbstractInvMatchService;
import kd.fi.ap.business.invoicematch.match.InvMatchServiceFactory;
import kd.fi.ap.vo.MatchResult;
import kd.fi.ap.vo.MatchSchemeVO;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.helper.OpLogServiceHelper;

/**
 * 执行匹配关系执行
 *
 */
public class ApMatchSchemeExecuteOp extends AbstractOperationServicePlugIn {
    /**
     * Lists the scheme fields to load onto the schemes before the transaction hook runs.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("org");
        lst.add("number");
        lst.add("name");
        lst.add("useorg");
        lst.add("createorg");
        lst.add("ctrlstrategy");
        lst.add("remark");
        lst.add("ismultiple");
        lst.add("taxtolerance");
        lst.add("amttolerance");
        lst.add("pricetaxtolerance");
        lst.add("applicability");
        lst.add("applicability_tag");
        lst.add("matchfield");
        lst.add("isforce");
        lst.add("ispreset");
        lst.add("mappingfield");
        lst.add("matchrule");
        lst.add("matchtype");
        lst.add("pricetolerance");
        lst.add("matchmode");
        lst.add("timeorder");
        lst.add("biztype");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] schemes = e.getDataEntities();
        // Invoices with status codes 1 to 4 are left out of the candidates; the set is sized for
        // those four values.
        Set<String> invStatusSet = new HashSet<>(4);
        invStatusSet.add("1");
        invStatusSet.add("2");
        invStatusSet.add("3");
        invStatusSet.add("4");
        for (DynamicObject scheme : schemes) {
            String matchrule = scheme.getString("matchrule");
            AbstractInvMatchService service = InvMatchServiceFactory.getInvMatchService(matchrule);
            String applicability = scheme.getString("applicability_tag");
            // Candidates are invoices of the scheme's org that are not yet matched, have bill
            // status C, have a non-zero unrelated amount and have a material on an entry row.
            QFilter filter = new QFilter("org", "=", scheme.get("org.id"));
            filter.and(new QFilter("ismatched", "=", Boolean.FALSE));
            filter.and(new QFilter("billstatus", "=", "C"));
            filter.and(new QFilter("unrelatedamt", "!=", BigDecimal.ZERO));
            filter.and(new QFilter("entry.material", "!=", 0L));
            filter.and(new QFilter("invoicestatus", "not in", invStatusSet));
            // An applicability condition, stored as JSON on the scheme, narrows the candidates
            // further; an empty one adds nothing.
            if (!ObjectUtils.isEmpty(applicability)) {
                filter.and(getFilter(applicability, "ap_invoice"));
            }
            String timeorder = scheme.getString("timeorder");
            // timeorder is appended after issuedate as the sort order, so it decides which invoice
            // is matched first.
            DynamicObject[] invColl = BusinessDataServiceHelper.load("ap_invoice", "id,billno,org,asstacttype,asstact,currency,invoicetype", filter.toArray(), "issuedate " + timeorder);
            // 入口是VO
            MatchSchemeVO matchSchemeVO = MatchSchemeConverter.convertMatchSchemeToVO(scheme);
            // Each invoice is matched on its own with a one-element id list. loadMatchBill works
            // on the results that mainDataInit produced, so the two calls must run in this order.
            for (DynamicObject invBill : invColl) {
                List<Object> invPks = new ArrayList<>(1);
                invPks.add(invBill.get("id"));
                List<MatchResult> matchResults = service.mainDataInit(invPks, matchSchemeVO);
                service.loadMatchBill(matchResults, matchSchemeVO);
                List<DynamicObject> matchBillList = MatchSchemeConverter.convertVO2Dyn(matchResults);
                if (matchBillList.isEmpty()) {
                    OpLogServiceHelper.addLog("AutoMatchInvoice", matchResults, new DynamicObject[] {invBill}, false);
                    continue;
                }
                // The save result goes to assertResult, which decides how a failed save is
                // reported.
                OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_matchinvoice", matchBillList.toArray(new DynamicObject[matchBillList.size()]), null);
                OperationHelper.assertResult(saveResult);
            }
        }
    }


    /**
     * 将json字符串转换为QFilter
     */
    private QFilter getFilter(String condition, String number) {
        // Deserializes the condition into a CRCondition, then builds its filter condition against
        // the metadata of the entity named by number. buildFilter must run before getQFilter
        // returns the built filter.
        CRCondition formula = SerializationUtils.fromJsonString(condition, CRCondition.class);
        FilterCondition filterCondition = formula.getFilterCondition();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }
}
