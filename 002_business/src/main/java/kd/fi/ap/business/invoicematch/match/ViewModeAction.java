/*
 * Shows the bill rows already matched to the current invoice. It clears the entry data and
 * deserializes the match records from the page cache. It then keeps the match entries whose invpk
 * is the current invoice and passes their billentryid values to the chain loader for the active
 * node. The load direction comes from the selection rule.
 */
package kd.fi.ap.business.invoicematch.match;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.ap.business.invoicematch.IMatchBillLoader;
import kd.fi.ap.business.invoicematch.MatchBillLoaderFactory;
import kd.fi.ap.business.invoicematch.helper.MatchBillChainHelper;
import kd.fi.ap.business.invoicematch.helper.MatchBillLoaderParam;
import kd.fi.ap.enums.EnumDirection;
import kd.fi.ap.vo.InvoiceMatchParam;
import kd.fi.ap.vo.MatchActionParam;
import kd.fi.ap.vo.MatchBillChain;

public class ViewModeAction extends AbstractMatchAction {
    public ViewModeAction(MatchActionParam matchParam) {
        super(matchParam);
    }

    @Override
    protected void matchEntry() {
        clearEntryData();

        //按当前发票的匹配记录加载已匹配的单据行
        String chooseRule = (String) matchParam.getModel().getValue("chooserule");//选单规则
        MatchBillChain.MatchChain currentChain = MatchBillChainHelper.getActiveChain(matchParam.getView().getPageCache());
        // The records are a Base64-serialized array under "matchRecordCache", so they must be
        // cached before this action runs.
        DynamicObject[] matchRecords = (DynamicObject[]) SerializationUtils.deSerializeFromBase64(matchParam.getView().getPageCache().get("matchRecordCache"));
        List<DynamicObject> matchRecordEntry = Stream.of(matchRecords).map(match -> match.getDynamicObjectCollection("matchentry"))
            .flatMap(Collection::stream).collect(Collectors.toList());
        // Groups all match entries by invoice id; an invoice with no records gets an empty list,
        // so no entry ids are passed.
        Map<Long, List<DynamicObject>> recordEntryGroup = matchRecordEntry.stream().collect(Collectors.groupingBy(entry -> entry.getLong("invpk")));
        Long invPk = getCurrentInvPk();
        // Collectors.toMap throws IllegalStateException if two of this invoice's entries share a
        // billentryid.
        Map<Long, DynamicObject> recordMap = recordEntryGroup.getOrDefault(invPk, new ArrayList<>())
            .stream().collect(Collectors.toMap(entry -> entry.getLong("billentryid"), entry -> entry));

        JSONObject customParamJson = (JSONObject) matchParam.getView().getFormShowParameter().getCustomParam("param");
        InvoiceMatchParam param = JSON.toJavaObject(customParamJson, InvoiceMatchParam.class);
        MatchBillLoaderParam loaderParam = MatchBillLoaderParam.New().setMatchChain(currentChain).setView(matchParam.getView())
            .setModel(matchParam.getModel()).setMatchParam(param)
            .setEntryPks(recordMap.keySet().toArray())
            .setDirection(chooseRule.equals("ORDER") ? EnumDirection.DOWN : EnumDirection.UP);
        IMatchBillLoader loader = MatchBillLoaderFactory.getChainLoaders(currentChain.getBillEntity(), loaderParam);
        loader.loadDatas();
    }
}
