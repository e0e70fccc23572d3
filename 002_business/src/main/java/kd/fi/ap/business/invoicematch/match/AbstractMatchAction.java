/*
 * Shared base for invoice-matching actions on a form. Subclasses put their work in matchEntry;
 * match runs it, builds a MatchResult from the chain entries, refreshes the per-bill total fields
 * and status, and stores the result as JSON in the page cache under the selected invoice pk. The
 * chain layout is read from the page cache once in the constructor, and the direction is DOWN when
 * the choose rule is ORDER and UP otherwise. delRelRows holds relentry row indexes marked for
 * removal, and getRelationMap skips those rows, so subclasses fill it as they go.
 */
package kd.fi.ap.business.invoicematch.match;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DecimalEdit;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ap.business.invoicematch.helper.MatchBillChainHelper;
import kd.fi.ap.enums.EnumDirection;
import kd.fi.ap.vo.MatchActionParam;
import kd.fi.ap.vo.MatchBillChain;
import kd.fi.ap.vo.MatchResult;
import kd.fi.ap.vo.MatchResultItem;
import kd.fi.arapcommon.util.EmptyUtils;

public abstract class AbstractMatchAction implements IMatchAction {

    /**
     * Carries the form view, model and event parameter that every method here reads and writes
     * through.
     */
    protected MatchActionParam matchParam;
    /**
     * Chain layout loaded from the page cache; freshMatchTabView replaces it with the updated
     * chain state it writes back.
     */
    protected MatchBillChain   matchBillChain;
    /**
     * Zero-based relentry indexes (seq minus one) to be removed. Subclasses add to it,
     * getRelationMap excludes these rows, and nothing here clears it.
     */
    protected final Set<Integer> delRelRows = new HashSet<>(64);
    /**
     * Direction in which sibling chains are looked up when cascading deletes.
     */
    protected EnumDirection direction;

    /**
     * The model's chooserule value must be non-null; any value other than ORDER gives UP.
     */
    public AbstractMatchAction(MatchActionParam matchParam) {
        this.matchParam = matchParam;
        this.matchBillChain = MatchBillChainHelper.getChainData(matchParam.getView().getPageCache());
        final String chooseRule = (String) matchParam.getModel().getValue("chooserule");
        this.direction = chooseRule.equals("ORDER") ? EnumDirection.DOWN : EnumDirection.UP;
    }

    /**
     * 匹配入口
     */
    @Override
    public void match() {
        // Subclass work runs first, so the result reflects the entry rows as they stand
        // afterwards.
        matchEntry();
        // 匹配结束，统计匹配结果
        MatchResult matchResult = getCurrentMatchResult();
        // 刷新匹配状态
        freshMatchStatus(matchResult);
        // 存入缓存
        String redisKey = "matchresultcache_" + getCurrentInvPk();
        // Stored under matchresultcache_ plus the invoice pk, which is the same key that
        // clearMatchCache removes.
        this.matchParam.getView().getPageCache().put(redisKey, JSON.toJSONString(matchResult));
    }

    /**
     * Shows one total field per bill group (resultcurr0 onward), captioned with that bill entity's
     * display name. It sets resultstatus true only when every group total equals the target and
     * the target is positive.
     */
    protected void freshMatchStatus(MatchResult matchResult) {
        BigDecimal targetValue = (BigDecimal) this.matchParam.getModel().getValue("resulttarget", 0);
        Set<Map.Entry<String, List<MatchResultItem>>> entrySet = matchResult.getItemGroup().entrySet();
        // 默认不可见
        this.matchParam.getView().setVisible(Boolean.FALSE, new String[] {"resultcurr0", "resultcurr1", "resultcurr2"});
        // i numbers the groups in the iteration order of getItemGroup and picks the field suffix
        // for each one.
        int i = 0;
        // 匹配是否有效，默认有效
        boolean matchFlag = true;
        for (Map.Entry<String, List<MatchResultItem>> entry : entrySet) {
            BigDecimal currentMatchTotal =
                entry.getValue().stream().map(MatchResultItem::getMatchKey).reduce(BigDecimal.ZERO, BigDecimal::add);
            // A zero target is replaced by the first group's total, and later groups are compared
            // with that. For example, target 0 with group totals 100 and 90 gives target 100 and
            // status false.
            if (targetValue.compareTo(BigDecimal.ZERO) == 0) {
                targetValue = currentMatchTotal;
            }
            String fieldKey = "resultcurr" + i++;
            this.matchParam.getModel().setValue(fieldKey, currentMatchTotal, 0);
            this.matchParam.getView().setVisible(Boolean.TRUE, new String[] {fieldKey});
            // 比较相等才是可用
            matchFlag = matchFlag && targetValue.compareTo(currentMatchTotal) == 0;

            DecimalEdit decimalEdit = this.matchParam.getView().getControl(fieldKey);
            String localeValue =
                MetadataServiceHelper.getDataEntityType(entry.getKey()).getDisplayName().getLocaleValue();
            decimalEdit.setCaption(new LocaleString(localeValue));
        }
        // 匹配结果为可用且 第一次匹配有值才是可用
        this.matchParam.getModel().setValue("resultstatus", matchFlag && targetValue.compareTo(BigDecimal.ZERO) > 0, 0);
    }

    /**
     * Copies the selected invoice row's pricetaxtotal (when matchtype is AMT) or its quantity into
     * resulttarget on row 0. Row 0 is used when nothing is selected, and the field is shown only
     * when the value is positive.
     */
    protected void setTargetValue() {
        EntryGrid grid = this.matchParam.getView().getControl("entry");
        int checkRowIndex = grid.getSelectRows().length > 0 ? grid.getSelectRows()[0] : 0;
        String matchType = (String) this.matchParam.getModel().getValue("matchtype");
        String targetValueField = matchType.equals("AMT") ? "pricetaxtotal" : "quantity";
        BigDecimal targetValue = (BigDecimal) this.matchParam.getModel().getValue(targetValueField, checkRowIndex);
        this.matchParam.getModel().setValue("resulttarget", targetValue, 0);
        this.matchParam.getView().setVisible(targetValue.compareTo(BigDecimal.ZERO) > 0, new String[] {"resulttarget"});
    }

    protected abstract void matchEntry();

    /**
     * 取发票分录每行的匹配结果
     */
    @Override
    public MatchResult getCurrentMatchResult() {
        MatchResult matchResult = MatchResult.New();
        Long invPk = getCurrentInvPk();
        List<MatchResultItem> items = new ArrayList<>(64);
        String matchType = (String) this.matchParam.getModel().getValue("matchtype");
        for (MatchBillChain.MatchChain chain : this.matchBillChain.getChains()) {
            String entryIdentify = chain.getEntryIdentify();
            DynamicObjectCollection collection = this.matchParam.getModel().getEntryEntity(entryIdentify);
            // Only rows with a positive match amount become items; for example, rows with 50, 0
            // and -5 give one item.
            List<DynamicObject> collect =
                collection.stream().filter(e -> e.getBigDecimal(chain.getMatchAmtKey()).compareTo(BigDecimal.ZERO) > 0)
                    .collect(Collectors.toList());
            if (EmptyUtils.isNotEmpty(collect)) {
                for (DynamicObject rowEntity : collect) {
                    MatchResultItem item = new MatchResultItem(matchType,
                        rowEntity.getBigDecimal(chain.getMatchAmtKey()), rowEntity.getBigDecimal(chain.getMatchQtyKey()),
                        chain.getBillEntity(), rowEntity.getLong(chain.getIdIdentify()),
                        rowEntity.getLong(chain.getBillIdIdentify()), rowEntity.getInt("seq") + 1);
                    items.add(item);
                }
            } else if (!chain.isHide()) {
                items.add(new MatchResultItem(matchType, BigDecimal.ZERO, BigDecimal.ZERO, chain.getBillEntity(), 0L,
                    0L, 0));
            }
        }
        matchResult.setItems(items);
        matchResult.setInvPk(invPk);
        return matchResult;
    }

    /**
     * For entry id pk under the selected invoice, maps each direction name to the ids of entries
     * linked to pk in relentry. When pk is the source, the target is added under the row's
     * reldirection. When pk is the target, the source is added under the reversed direction, so
     * every key names the direction as seen from pk.
     */
    protected Map<String, Set<Long>> getRelationMap(Long pk) {
        Long invPk = getCurrentInvPk();
        DynamicObjectCollection entryList = this.matchParam.getModel().getEntryEntity("relentry");
        List<DynamicObject> remainRelList =
            entryList.stream().filter(e -> !delRelRows.contains(e.getInt("seq") - 1)).collect(Collectors.toList());
        Map<String, Set<Long>> relationMap = new HashMap<>(64);
        for (DynamicObject dyb : remainRelList) {
            Long invoicePk = dyb.getLong("relinvpk");
            if (Objects.equals(invoicePk, invPk)) {
                Long srcEntryId = dyb.getLong("relsrcentryid");
                Long tgtEntryId = dyb.getLong("reltgtentryid");
                String relDirection = dyb.getString("reldirection");
                if (Objects.equals(srcEntryId, pk)) {
                    Set<Long> srcSet = relationMap.getOrDefault(relDirection, new HashSet<>());
                    srcSet.add(dyb.getLong("reltgtentryid"));
                    relationMap.put(relDirection, srcSet);
                } else if (Objects.equals(tgtEntryId, pk)) {
                    Set<Long> tgtSet =
                        relationMap.getOrDefault(EnumDirection.getReverse(relDirection).name(), new HashSet<>());
                    tgtSet.add(dyb.getLong("relsrcentryid"));
                    relationMap.put(EnumDirection.getReverse(relDirection).name(), tgtSet);
                }
            }
        }
        return relationMap;
    }

    /**
     * Reads invpk from the first selected invoice row, or from row 0 when nothing is selected. The
     * value's string form must parse as a long.
     */
    protected Long getCurrentInvPk() {
        int[] selectRows = ((EntryGrid)this.matchParam.getView().getControl("entry")).getSelectRows();
        Object value = this.matchParam.getModel().getValue("invpk", ArrayUtils.isEmpty(selectRows) ? 0 : selectRows[0]);
        return Long.parseLong(value.toString());
    }

    /**
     * For every invoice row, removes each chain's entry cache (entrymatchcache_ plus invoice pk
     * plus entry key, the keys written by InvSelectChangeAction) and the stored match result.
     */
    protected void clearMatchCache() {
        DynamicObjectCollection collection = this.matchParam.getModel().getEntryEntity("entry");
        for (DynamicObject dybEntry : collection) {
            for (MatchBillChain.MatchChain chain : this.matchBillChain.getChains()) {
                String redisKey =
                    "entrymatchcache_".concat(dybEntry.getString("invpk")).concat(chain.getEntryIdentify());
                this.matchParam.getView().getPageCache().remove(redisKey);
            }
            this.matchParam.getView().getPageCache().remove("matchresultcache_" + dybEntry.getString("invpk"));
        }
    }

    /**
     * Empties each chain entry between beginInit and endInit, then calls updateView so the grid
     * shows the empty entry.
     */
    protected void clearEntryData() {
        for (MatchBillChain.MatchChain matchChain : this.matchBillChain.getChains()) {
            this.matchParam.getModel().beginInit();
            this.matchParam.getModel().deleteEntryData(matchChain.getEntryIdentify());
            this.matchParam.getModel().endInit();
            this.matchParam.getView().updateView(matchChain.getEntryIdentify());
        }
    }

    /**
     * Picks the current chain: the first tab's chain under the ORDER rule, otherwise the chain
     * keyed by the selected row's invmatchrule in lower case. It activates that chain's tab, and
     * the active tab is saved to the page cache last.
     */
    protected void freshMatchTabView() {
        String chooseRule = (String) this.matchParam.getModel().getValue("chooserule");
        boolean onlyMatchOrder = chooseRule.equals("ORDER");
        Tab matchTab = this.matchParam.getView().getControl("chainbilltab");
        String firstMatchTabKey = matchTab.getItems().get(0).getKey();
        EntryGrid grid = this.matchParam.getView().getControl("entry");
        int checkRowIndex = grid.getSelectRows().length > 0 ? grid.getSelectRows()[0] : 0;
        String invMatchRule = (String) this.matchParam.getModel().getValue("invmatchrule", checkRowIndex);

        Map<String, MatchBillChain.MatchChain> chainMap = this.matchBillChain.getChainMap();
        // Both lookups need invmatchrule to be non-null, and the chosen key must exist in
        // chainMap.
        MatchBillChain.MatchChain currentChain =
            onlyMatchOrder ? chainMap.get(firstMatchTabKey) : chainMap.get(invMatchRule.toLowerCase());
        matchTab.activeTab(currentChain.getTabIdentify());

        MatchBillChain.MatchChain ruleChain = chainMap.get(invMatchRule.toLowerCase());

        // Tabs up to the rule chain's position stay visible. With chains A, B and C and rule chain
        // B (index 1), the A and B tabs show and C hides; a rule with no chain gives -1 and hides
        // every chain tab.
        int chainIndex = this.matchBillChain.getChains().indexOf(ruleChain);
        List<Control> tabItems = matchTab.getItems();
        for (Control tabItem : tabItems) {
            MatchBillChain.MatchChain matchChain = chainMap.get(tabItem.getKey());
            // Tabs that have no chain are not written back to the cached state.
            if (matchChain == null) {
                // 不属于匹配链的页签隐藏
                this.matchParam.getView().setVisible(Boolean.FALSE, new String[] {tabItem.getKey()});
                continue;
            }
            int indexOf = this.matchBillChain.getChains().indexOf(matchChain);
            this.matchParam.getView().setVisible(indexOf <= chainIndex, new String[] {matchChain.getTabIdentify()});
            // Add and delete entry buttons show only on the current chain, and only outside view
            // mode.
            this.matchParam.getView().setVisible(
                !this.matchParam.isViewMode() && matchChain.equals(currentChain), new String[] {matchChain.getAddEntryIdentify(),
                    matchChain.getDelEntryIdentify()});
            // Each tab's visibility is written to the cached chain state, and the field takes the
            // returned chain on each pass.
            this.matchBillChain = MatchBillChainHelper.updateChainStatus(this.matchParam.getView().getPageCache(),
                indexOf <= chainIndex, matchChain.getTabIdentify());
        }
        this.matchBillChain = MatchBillChainHelper.setActiveMatchTab(this.matchParam.getView().getPageCache(),
            currentChain.getTabIdentify());
    }

    /**
     * On every row of every chain entry, enables the amount match field only for AMT and the
     * quantity field only for QTY; both stay disabled in view mode.
     */
    protected void refreshMatchKeyEnable() {
        String matchType = (String) this.matchParam.getModel().getValue("matchtype");
        for (MatchBillChain.MatchChain chain : this.matchBillChain.getChains()) {
            int entryRowCount = this.matchParam.getModel().getEntryRowCount(chain.getEntryIdentify());
            for (int i = 0; i < entryRowCount; i++) {
                this.matchParam.getView().setEnable(matchType.equals("AMT") && !this.matchParam.isViewMode(), i,
                    new String[] {chain.getMatchAmtKey()});
                this.matchParam.getView().setEnable(matchType.equals("QTY") && !this.matchParam.isViewMode(), i,
                    new String[] {chain.getMatchQtyKey()});
            }
        }
    }

}
