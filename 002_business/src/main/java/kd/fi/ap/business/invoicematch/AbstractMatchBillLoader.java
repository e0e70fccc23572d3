/*
 * Base loader that fills one entry grid of the match form with rows of one bill entity from a
 * match chain, then hands off to a sibling loader. loadDatas queries rows filtered by org,
 * currency, bill status and entries already shown. For non-main chains it replaces unmatched
 * quantity and amount with values net of what invoice_match_record has matched. It records BOTP
 * relations to the sibling chain in the relentry grid and passes their target entry ids to the
 * sibling before the sibling's own loadDatas runs. Subclasses supply the selected fields and
 * ordering, and view mode rebuilds matched totals from a serialized record cache.
 */
package kd.fi.ap.business.invoicematch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematch.botp.IRelationConverter;
import kd.fi.ap.business.invoicematch.helper.EnumRelType;
import kd.fi.ap.business.invoicematch.helper.MatchBillChainHelper;
import kd.fi.ap.business.invoicematch.helper.MatchBillLoaderParam;
import kd.fi.ap.business.invoicematch.helper.MatchChainBillShowHelper;
import kd.fi.ap.enums.EnumDirection;
import kd.fi.ap.vo.MatchBillChain;
import kd.fi.ap.vo.Relation;
import kd.fi.arapcommon.report.SingleValAggFunction;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang3.ArrayUtils;

public abstract class AbstractMatchBillLoader implements IMatchBillLoader {

  /**
   * Shared state between loaders: another loader writes siblingIds or entryPks here before this
   * loader queries, and getFilters reads them.
   */
  MatchBillLoaderParam loaderParam;
  // 当前单据链条信息
  protected MatchBillChain.MatchChain chain;
  // 匹配单据链条
  protected MatchBillChain matchBillChain;

  /**
   * Chain data is read from the view's page cache, so it must be stored there before any loader is
   * built; chain decides the bill entity, grid and field keys this loader works with.
   */
  public AbstractMatchBillLoader(MatchBillLoaderParam loaderParam) {
    this.loaderParam = loaderParam;
    matchBillChain = MatchBillChainHelper.getChainData(loaderParam.getView().getPageCache());
    chain = loaderParam.getMatchChain();
  }

  /**
   * 加载其它单据数据到匹配表单上
   */
  @Override
  public void loadDatas() {
    // The query entity is the chain's bill entity, and the fields, filters and sort order all come
    // from overridable hooks.
    DataSet dataSet =
        QueryServiceHelper.queryDataSet("AbstractMatchBillLoader.getRowDatas", chain.getBillEntity(),
            String.join(",", getBillSelectors()),
            (QFilter[]) getFilters().toArray(new QFilter[0]), getOrderBys());
    //加载主链单据无数据exception
    if (dataSet.copy().isEmpty() && chain.equals(MatchBillChain.mainChain)) {
      throw new KDBizException(ResManager.loadKDString("无待匹配数据",
          "AbstractMatchBillLoader_0", "fi-ap-business",
          new Object[0]));
    }
    // Matched totals are filled before relations are read, and both steps read the dataset's entry
    // ids.
    dataSet = fillMatchData(dataSet);
    Set<Relation> relations = writeBotpRelationId(dataSet);
    // The sibling's query is narrowed to the relation targets. When relations is null, because
    // there is no sibling chain or relation type, siblingIds stays unset. In view mode,
    // viewModeValueSet sets entryPks on the sibling instead.
    if (loaderParam.getSiblingLoader() != null && relations != null && !loaderParam.getMatchParam().isViewMode()) {
      List<Long> sublingIds = relations.stream().map(Relation::getTargetEntryId).collect(Collectors.toList());
      AbstractMatchBillLoader siblingLoader = (AbstractMatchBillLoader) loaderParam.getSiblingLoader();
      siblingLoader.getLoaderParam().setSiblingIds(sublingIds);
    }
    TableValueSetter valueSetter = getTableValueGetter(dataSet);
    String entryIdentify = chain.getEntryIdentify();
    // afterLoadDatas runs inside the init block after the rows exist, so its per-row enables and
    // values apply to the new rows before the grid refreshes.
    loaderParam.getModel().beginInit();
    loaderParam.getModel().batchCreateNewEntryRow(entryIdentify, valueSetter);
    afterLoadDatas();
    loaderParam.getModel().endInit();
    loaderParam.getView().updateView(entryIdentify);
    // The sibling loads last, after its param was filled above, so its getFilters sees siblingIds
    // or entryPks; a chain of siblings loads by this recursion.
    if (loaderParam.getSiblingLoader() != null) {
      loaderParam.getSiblingLoader().loadDatas();
    }
  }

  /**
   * The main chain gets no row setup, and in view mode other chains only get matched totals from
   * the record cache. Otherwise each row enables just the match field of the chosen match type,
   * and under AMT the match quantity is forced to 1.
   */
  public void afterLoadDatas() {
    if (chain.getBillEntity().equals(MatchBillChain.mainChain.getBillEntity())
        || loaderParam.getMatchParam().isViewMode()) {
      if (loaderParam.getMatchParam().isViewMode()) {
        if (!chain.getBillEntity().equals(MatchBillChain.mainChain.getBillEntity())) {
          viewModeValueSet();
        }
      }
      return;
    }
    String entryKey = chain.getEntryIdentify();
    int entryRowCount = loaderParam.getModel().getEntryRowCount(entryKey);
    String matchType = (String) loaderParam.getModel().getValue("matchtype");
    for (int iRow = 0; iRow < entryRowCount; iRow++) {
      loaderParam.getView().setEnable(matchType.equals("AMT"), iRow, new String[] {chain.getMatchAmtKey()});
      loaderParam.getView().setEnable(matchType.equals("QTY"), iRow, new String[]{chain.getMatchQtyKey()});
      if (matchType.equals("AMT")) {
        loaderParam.getModel().setValue(chain.getMatchQtyKey(), BigDecimal.ONE, iRow);
      }
    }
  }

  /**
   * Rebuilds matched quantity and amount per row from the match records in the page cache, for the
   * invoice in the selected entry row (row 0 when none is selected). Records are grouped by
   * invoice pk, then bill type, then bill entry id. A row with several records gets their sums,
   * e.g. records of qty 3 and 2 give 5; rows without records keep their values.
   */
  private void viewModeValueSet() {
    loaderParam.getModel().beginInit();
    DynamicObject[] matchRecords = (DynamicObject[]) SerializationUtils.deSerializeFromBase64(loaderParam.getView().getPageCache().get("matchRecordCache"));
    Map<Long, Map<String, List<DynamicObject>>> matchRecordGroup = Stream.of(matchRecords)
        .map(match -> match.getDynamicObjectCollection("matchentry"))
        .flatMap(Collection::stream)
        .collect(Collectors.groupingBy(entry -> entry.getLong("invpk"),
            Collectors.groupingBy(entry -> entry.getString("bill_type"))));
    int[] selectRows = ((EntryGrid) loaderParam.getView().getControl("entry")).getSelectRows();
    Long selInvPk
        = Long.parseLong(loaderParam.getModel().getValue("invpk", ArrayUtils.isEmpty(selectRows) ? 0 : selectRows[0]).toString());
    Map<String, List<DynamicObject>> recordEntityMap = matchRecordGroup
        .getOrDefault(
            selInvPk,
            new HashMap<>(0));
    List<DynamicObject> records = recordEntityMap
        .getOrDefault(
            chain.getBillEntity(),
            new ArrayList<>(0));
    Map<Long, List<DynamicObject>> recordEntryMap = records.stream()
        .collect(Collectors.groupingBy(record -> record.getLong("billentryid")));
    DynamicObjectCollection entryEntity = loaderParam.getModel().getEntryEntity(chain.getEntryIdentify());
    entryEntity.forEach(entry -> {
      List<DynamicObject> recordList = recordEntryMap.get(entry.getLong(chain.getIdIdentify()));
      if (recordList != null) {
        // seq counts from 1 while setValue takes a 0-based row index.
        int iRow = entry.getInt("seq") - 1;
        BigDecimal qty = recordList.stream()
            .map(e -> e.getBigDecimal("matchqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal amt = recordList.stream()
            .map(e -> e.getBigDecimal("matchamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        loaderParam.getModel().setValue(chain.getMatchQtyKey(), qty, iRow);
        loaderParam.getModel().setValue(chain.getMatchAmtKey(), amt, iRow);
      }
    });
    // The sibling is limited to entry ids found in this invoice's records for the sibling's bill
    // entity; an empty list still sets entryPks.
    IMatchBillLoader siblingLoader = loaderParam.getSiblingLoader();
    if (siblingLoader != null) {
      MatchBillChain.MatchChain siblingChain = matchBillChain.getSibling(chain.getBillEntity(), loaderParam.getDirection());
      List<DynamicObject> siblingRecords = recordEntityMap.getOrDefault(siblingChain.getBillEntity(), new ArrayList<>(0));
      Object[] entryPks = siblingRecords.stream()
          .map(s -> s.getLong("billentryid")).toArray();
      ((AbstractMatchBillLoader) loaderParam.getSiblingLoader()).getLoaderParam().setEntryPks(entryPks);
    }
    loaderParam.getModel().endInit();
    loaderParam.getView().updateView(chain.getEntryIdentify());
  }

  /**
   * Looks up BOTP links between this chain's loaded entries and the sibling chain. Going DOWN uses
   * the sibling's prevRelType, and any other direction uses nextRelType. A missing sibling, a null
   * direction or an empty type returns null; otherwise the relations are also appended to
   * relentry.
   */
  private Set<Relation> writeBotpRelationId(DataSet dataSet) {
    String billEntity = chain.getBillEntity();
    EnumDirection direction = loaderParam.getDirection();
    MatchBillChain.MatchChain siblingChain = matchBillChain.getSibling(billEntity, direction);
    Set<Relation> relations = null;
    if (Objects.nonNull(siblingChain) && Objects.nonNull(direction)) {
      List<Long> entryIds = getDataSetAttrValues(dataSet, chain.getEntryEntity().concat(".id"));
      Long[] array = entryIds.toArray(new Long[0]);
      String relType = direction == EnumDirection.DOWN ? siblingChain.getPrevRelType() : siblingChain.getNextRelType();
      if (EmptyUtils.isNotEmpty(relType)) {
        IRelationConverter converter = EnumRelType.valueOf(relType).getRelationConverter(
            chain.getBillEntity(),
            chain.getEntryEntity(),
            siblingChain.getBillEntity(),
            direction,
            array
        );
        relations = converter.getRelations();
        buildRelationEntryData(relations, direction);
      }
    }
    return relations;
  }

  /**
   * Appends relations that relentry lacks, except in view mode. Existing rows are rebuilt as
   * Relation objects so removeAll can drop duplicates. removeAll changes the caller's set, so
   * loadDatas passes the sibling only the relations that were new.
   */
  private void buildRelationEntryData(Set<Relation> relations, EnumDirection direction) {
    if (EmptyUtils.isNotEmpty(relations) && !loaderParam.getMatchParam().isViewMode()) {
      DynamicObjectCollection collection = loaderParam.getModel().getEntryEntity("relentry");
      Set<Relation> exists = collection.stream().map(e -> {
        // Existing rows are compared using the current direction, not their stored reldirection.
        Relation relation1 = new Relation(e.getString("relsrcentity"), e.getLong("relsrcentryid"),
            e.getString("reltgtentity"), e.getLong("reltgtentryid"), direction.name());
        relation1.setInvPk(e.getLong("relinvpk"));
        return relation1;
      }).collect(Collectors.toSet());
      relations.removeAll(exists);
      if (EmptyUtils.isNotEmpty(relations)) {
        EntryGrid grid = (EntryGrid) loaderParam.getView().getControl("entry");
        int checkRowIndex = grid.getSelectRows().length > 0 ? grid.getSelectRows()[0] : 0;
        // Each new relation row is tagged with the invoice pk of the selected entry row, or of row
        // 0 when none is selected.
        Long invPk = Long.parseLong(loaderParam.getModel().getValue("invpk", checkRowIndex).toString());
        DynamicObjectCollection insertList = new DynamicObjectCollection(collection.getDynamicObjectType(),
            collection.getParent());
        for (Relation relation : relations) {
          DynamicObject createInstance = (DynamicObject) insertList.getDynamicObjectType().createInstance();
          createInstance.set("relsrcentity", relation.getEntityKey());
          createInstance.set("relsrcentryid", relation.getEntryId());

          createInstance.set("reltgtentity", relation.getTargetKey());
          createInstance.set("reltgtentryid", relation.getTargetEntryId());

          createInstance.set("reldirection", relation.getDirection());
          createInstance.set("relinvpk", invPk);
          insertList.add(createInstance);
        }
        EntryProp entryProp = (EntryProp) loaderParam.getModel().getProperty("relentry");
        // Using collection.size() as the insert index places the new rows after the last existing
        // one.
        loaderParam.getModel().batchInsertEntryRow(entryProp, collection.size(), insertList);
      }
    }
  }

  /**
   * Copies each dataset row into an array in the dataset's field order. Values reach setter fields
   * by position, so the query's field order must line up with the grid's field edits.
   */
  private TableValueSetter getTableValueGetter(DataSet dataSet) {
    List<Object[]> rowDatas = new ArrayList<>(64);
    String[] fieldNames = dataSet.getRowMeta().getFieldNames();
    for (Row row : dataSet) {
      Object[] args = new Object[fieldNames.length];
      for (int i = 0; i < fieldNames.length; i++) {
        args[i] = row.get(fieldNames[i]);
      }
      rowDatas.add(args);
    }
    TableValueSetter valueSetter = getEntryValueSetter();
    for (Object[] args : rowDatas) {
      valueSetter.addRow(args);
    }
    return valueSetter;
  }

  /**
   * 加载表头及分录数据时要先为数据赋上已匹配金额
   */
  private DataSet fillMatchData(DataSet dataSet) {
    // The main chain keeps its queried values unchanged.
    if (MatchBillChain.mainChain.getBillEntity().equals(chain.getBillEntity())) {
      return dataSet;
    }
    String billEntryPkIdentify = chain.getEntryEntity().concat(".").concat("id");
    List<Long> billEntryIds = getDataSetAttrValues(dataSet, billEntryPkIdentify);
    QFilter filter = new QFilter("matchentry.billentryid", "in", billEntryIds);
    String[] selectFields = dataSet.getRowMeta().getFieldNames();
    DataSet matchDataSet =
        QueryServiceHelper.queryDataSet("AbstractMatchBill.fillMatchData", "invoice_match_record",
            "matchtype,matchentry.bill_type,matchentry.matchqty,matchentry.matchamt,matchentry.billentryid",
            filter.toArray(), null);
    // The left join keeps entries with no match records, with null match columns. An entry matched
    // twice appears twice until the grouping below.
    DataSet finish =
        dataSet.leftJoin(matchDataSet).on(billEntryPkIdentify, "matchentry.billentryid")
            .select(selectFields, new String[] {"matchentry.matchqty",
                "matchentry.matchamt"})
            .finish();
    // Grouping by entry id sums matched quantity and amount, while every other column keeps a
    // single value through SingleValAggFunction, giving one row per entry again.
    GroupbyDataSet sum =
        finish.groupBy(new String[] {billEntryPkIdentify})
            .sum("matchentry.matchqty", "matchedqty")
            .sum("matchentry.matchamt", "matchedamt");
    String[] fieldNames = finish.getRowMeta().getFieldNames();
    String[] singleAggFieldNames = (String[]) ArrayUtils.removeElements(fieldNames,
        new String[] {"matchentry.matchqty", "matchentry.matchamt", "matchedqty", "matchedamt"});
    for (String singleAggFieldName : singleAggFieldNames) {
      sum.agg(new SingleValAggFunction(), singleAggFieldName, singleAggFieldName);
    }
    finish = sum.finish();
    // The old unmatch and match columns are dropped and rebuilt: unmatched equals the bill
    // quantity or amount minus the matched total, with null treated as 0. For example, amount 100
    // with records of 30 and 20 gives unmatchamt 50. The match columns are reset to null, and the
    // final select restores the original field order.
    finish = finish.removeFields(new String[] {"unmatchqty", "unmatchamt", "matchqty", "matchamt"});
    String unmatchQtyExpr = getQtyField()
        + " - (case when matchedqty is null then 0 else matchedqty end)";
    String unmatchAmtExpr = getAmtField()
        + " - (case when matchedamt is null then 0 else matchedamt end)";
    finish =
        finish.addField(unmatchQtyExpr, "unmatchqty").addField(unmatchAmtExpr, "unmatchamt")
            .addNullField(new String[] {"matchqty", "matchamt"})
            .select(selectFields);
    return finish;
  }

  /**
   * Qualifies the chain's amount key with its entry entity; the form is entry.key.
   */
  public String getAmtField() {
    return chain.getEntryEntity().concat(".").concat(chain.getAmtKey());
  }

  public String getQtyField() {
    return chain.getEntryEntity().concat(".").concat(chain.getQtyKey());
  }

  /**
   * Setter columns are the keys of the grid's field edits, in the grid's order, which
   * getTableValueGetter fills by position.
   */
  protected TableValueSetter getEntryValueSetter() {
    TableValueSetter vs = new TableValueSetter(new String[0]);
    String entryIdentify = chain.getEntryIdentify();
    EntryGrid grid = (EntryGrid) loaderParam.getView().getControl(entryIdentify);
    List<String> mainGridFields =
        (List<String>) grid.getFieldEdits().stream().map(Control::getKey)
            .collect(Collectors.toList());
    for (String fieldkey : mainGridFields) {
      vs.addField(fieldkey, new Object[0]);
    }
    return vs;
  }

  /**
   * 加载单据查询过滤条件
   *
   * @return
   */
  public List<QFilter> getFilters() {
    String entryFilterKey = chain.getEntryEntity().concat(".").concat("id");
    DynamicObjectCollection existBillEntries =
        loaderParam.getModel().getEntryEntity(chain.getEntryIdentify());
    List<Long> existBillEntryIds =
        (List<Long>) existBillEntries.stream()
            .map(entry -> Long.valueOf(entry.getLong(chain.getIdIdentify())))
            .collect(
                Collectors.toList());
    List<QFilter> filters = new ArrayList<>(64);
    // Entries already in the grid are excluded, so repeated loads add only new rows; siblingIds
    // narrows the query only when a direction is set.
    filters.add(new QFilter(entryFilterKey, "not in", existBillEntryIds));
    if (Objects.nonNull(loaderParam.getEntryPks())) {
      filters.add(new QFilter(entryFilterKey, "in", loaderParam.getEntryPks()));
    }
    if (loaderParam.getDirection() != null) {
      List<Long> siblingPks = loaderParam.getSiblingIds();
      if (siblingPks != null) {
        filters.add(new QFilter(entryFilterKey, "in", siblingPks));
      }
    }
    addFilters(filters);
    return filters;
  }

  /**
   * Restricts to the form's org and currency and to bill status C, then calls the subclass hook;
   * org and currency must be set on the form.
   */
  private void addFilters(List<QFilter> filters) {
    Object orgPk = ((DynamicObject) loaderParam.getModel().getValue("org")).getPkValue();
    filters.add(new QFilter("org", "=", orgPk));
    filters.add(new QFilter("billstatus", "=", EnumBillStatus.C.name()));
    Object currency = ((DynamicObject) loaderParam.getModel().getValue("currency")).getPkValue();
    filters.add(new QFilter("currency", "=", currency));
    addCustomFilter(filters);
  }

  /**
   * Empty hook where subclasses add their own filters.
   */
  public void addCustomFilter(List<QFilter> filters) {
  }

  /**
   * Query fields, in the order of the grid's columns.
   */
  public abstract List<String> getBillSelectors();

  /**
   * Sort clause passed to the query; null leaves the order to the query.
   */
  protected abstract String getOrderBys();

  @Override
  public void showBillSelectView(IFormPlugin formPlugin) {
    // Opens the chain's selection list under the same org, currency and status rules as loading,
    // excluding entries already in the grid.
    String billEntity = chain.getBillEntity();
    DynamicObjectCollection entryEntity = loaderParam.getModel().getEntryEntity(chain.getEntryIdentify());
    List<Long> displayedEntryPks = new ArrayList<>(64);
    String entryFilterKey = chain.getEntryEntity().concat(".").concat("id");
    if (EmptyUtils.isNotEmpty(entryEntity)) {
      displayedEntryPks = entryEntity.stream()
          .map(dyb -> dyb.getLong(chain.getIdIdentify()))
          .collect(Collectors.toList());
    }
    List<QFilter> filters = new ArrayList<>(64);
    filters.add(new QFilter("billstatus", "=", "C"));
    filters.add(new QFilter(entryFilterKey, "not in", displayedEntryPks));
    addFilters(filters);
    MatchChainBillShowHelper.showChainBill(billEntity, loaderParam.getView(), formPlugin.getPluginName(), chain.getF7Identify(), filters);
  }

  /**
   * Collects the distinct long values of one column from a copy, so the caller can still read
   * dataSet. The result follows HashSet order, not row order, and an empty attribute gives an
   * empty list.
   */
  private <T> List<T> getDataSetAttrValues(DataSet dataSet, String attribute) {
    Set<Long> vals = new HashSet<>(64);
    if (StringUtils.isNotEmpty(attribute)) {
      for (Row row : dataSet.copy()) {
        vals.add(row.getLong(attribute));
      }
    }
    return vals.stream().map(val -> (T) val).collect(Collectors.toList());
  }

  /**
   * Lets another loader set siblingIds or entryPks on this loader's param.
   */
  public MatchBillLoaderParam getLoaderParam() {
    return loaderParam;
  }

}
