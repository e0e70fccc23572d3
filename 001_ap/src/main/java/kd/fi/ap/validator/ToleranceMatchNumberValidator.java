/*
 * Guards tolerance matching against over-matching: for each source entry the result rows draw on,
 * the amount and quantity matched before plus this time's must not exceed the entry's own amount
 * and quantity. The page passes a JSON chain description as an option variable, which maps each
 * source bill entity to its entry name and its amount and quantity fields. validate groups result
 * rows by entity and entry id and queries the entries' totals through that chain.
 * queryMatchRecords sums the earlier records from the match entry table, and both results are
 * joined by entry id.
 */
package kd.fi.ap.validator;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.vo.MatchBillChain;
import kd.fi.arapcommon.consts.DBRouteConst;

/**
 * 容差核销单分录的防超验证
 * 
 *
 */
public class ToleranceMatchNumberValidator extends AbstractValidator {

  @Override
  public void validate() {

    // The option variable must hold the chain JSON; its chain map is keyed by the same entity
    // names the result rows carry in rs_entity.
    MatchBillChain matchBillChain =
        JSON.parseObject(getOption().getVariableValue("pagechaindata"), MatchBillChain.class);
    Map<String, MatchBillChain.MatchChain> chainMap = matchBillChain.getChainMap();

    for (ExtendedDataEntity extendedDataEntity : dataEntities) {
      DynamicObject dataEntity = extendedDataEntity.getDataEntity();
      DynamicObjectCollection resultEntrys = dataEntity.getDynamicObjectCollection("resultentry");

      // 按照对应单据分录进行分组
      Map<String, Map<Long, List<DynamicObject>>> resultGroup = resultEntrys.stream().collect(
          Collectors.groupingBy(e -> e.getString("rs_entity"),
              Collectors.groupingBy(e -> e.getLong("rs_entryid"))));

      for (Map.Entry<String, Map<Long, List<DynamicObject>>> billEntityEntry : resultGroup.entrySet()) {
        String billEntity = billEntityEntry.getKey();

        // 获取核销链信息
        MatchBillChain.MatchChain matchChain = chainMap.get(billEntity);
        // The field names from the chain are prefixed with the entry name and a dot, so the query
        // reads entry-level fields of the source bill.
        String entryIdentify = matchChain.getEntryEntity(); // 单据分录标识
        String qtyKey = entryIdentify.concat("." + matchChain.getQtyKey()); // 数量字段标识
        String amtKey = entryIdentify.concat("." + matchChain.getAmtKey()); // 金额字段标识
        String entryIdKey = entryIdentify.concat(".id"); // 分录ID字段标识
        String seqKey = entryIdentify.concat(".seq"); // 分录序号字段标识

        // 查询原始单据分录信息
        String selectors = String.join(",", qtyKey, amtKey, entryIdKey, seqKey);
        // This set is never empty, since each group exists only because at least one result row
        // has that id; queryMatchRecords relies on this to build a non-empty in list.
        Set<Long> billEntryIds = billEntityEntry.getValue().keySet();
        DynamicObjectCollection billEntrys =
            QueryServiceHelper.query(billEntity, selectors,
                new QFilter(entryIdKey, "in", billEntryIds).toArray());
        // 按照单据分录id建立映射
        Map<Long, DynamicObject> billEntryMap =
            billEntrys.stream().collect(Collectors.toMap(e -> e.getLong(entryIdKey), e -> e));

        // 查询单据分录已有的匹配记录
        Map<Long, MatchRecord> matchRecordMap = queryMatchRecords(billEntryIds);

        // 按照原单分录做防超验证
        for (Map.Entry<Long, List<DynamicObject>> entityIdEntry : billEntityEntry.getValue()
            .entrySet()) {
          Long billEntryId = entityIdEntry.getKey();
          List<DynamicObject> value = entityIdEntry.getValue();
          DynamicObject billEntry = billEntryMap.get(billEntryId);
          // Entries the query did not return are skipped without an error.
          if (billEntry == null) {
            continue;
          }
          MatchRecord matchRecord = matchRecordMap.get(billEntryId);
          // An entry with no earlier record counts as zero already matched.
          BigDecimal recordAmt = matchRecord == null ? BigDecimal.ZERO : matchRecord.getAmt();
          BigDecimal recordQty = matchRecord == null ? BigDecimal.ZERO : matchRecord.getQty();

          BigDecimal totalAmt = billEntry.getBigDecimal(amtKey);
          BigDecimal totalQty = billEntry.getBigDecimal(qtyKey);

          BigDecimal resultAmt =
              value.stream().map(e -> e.getBigDecimal("rs_amt")).reduce(BigDecimal.ZERO,
                  BigDecimal::add);
          BigDecimal resultQty =
              value.stream().map(e -> e.getBigDecimal("rs_qty")).reduce(BigDecimal.ZERO,
                  BigDecimal::add);

          // Messages name the chain's bill entity by its display name in the current locale.
          String chainEntityName =
              MetadataServiceHelper.getDataEntityType(matchChain.getBillEntity()).getDisplayName()
                  .getLocaleValue();
          int rowNumber = billEntry.getInt(seqKey);
          // Only strictly greater fails, so reaching the total exactly is allowed: with total 100
          // and 60 already matched, 40 this time passes, while 50 gives 110 and fails. Amount and
          // quantity are checked separately, so one entry can add two errors.
          if (resultAmt.add(recordAmt).compareTo(totalAmt) > 0) {
            addErrorMessage(
                extendedDataEntity,
                String.format(
                    ResManager.loadKDString(
                        "%1$s分录第%2$s行：匹配金额已不足，已匹配金额为%3$s，本次匹配金额为%4$s，超出总匹配金额%5$s。",
                        "ToleranceMatchNumberValidator_0", "fi-ap-opplugin"), chainEntityName,
                    rowNumber, recordAmt, resultAmt, totalAmt));
          }
          if (resultQty.add(recordQty).compareTo(totalQty) > 0) {
            addErrorMessage(
                extendedDataEntity,
                String.format(
                    ResManager.loadKDString(
                        "%1$s分录第%2$s行：匹配数量已不足，已匹配数量为%3$s，本次匹配数量为%4$s，超出总匹配数量%5$s。",
                        "ToleranceMatchNumberValidator_1", "fi-ap-opplugin"), chainEntityName,
                    rowNumber, recordQty, resultQty, totalQty));
          }
        }
      }
    }
  }

  /**
   * 查询单据分录已有的匹配记录（按单据类型和分录汇总匹配数量、金额）
   * 
   * @param billEntryIds 单据分录ID集合
   * @return Map<Long, MatchRecord>
   */
  private Map<Long, MatchRecord> queryMatchRecords(Set<Long> billEntryIds) {
    // 每个分录ID对应一个参数占位符
    String placeholders = billEntryIds.stream().map(id -> "?").collect(Collectors.joining(","));
    // One placeholder is built per id, and the parameters come from the same set in the same
    // iteration order, so count and positions match. Sums are grouped by bill type and entry id.
    List<MatchRecord> matchRecords = DB.query(
        DBRouteConst.AP,
        "select fbilltype billtype,sum(fmatchqty) qty,sum(fmatchamt) amt,fbillentryid entryid "
            + "from t_ap_invoice_matchentry where fbillentryid in (" + placeholders + ") "
            + "group by fbilltype,fbillentryid", billEntryIds.toArray(), rs -> {
          List<MatchRecord> records = new ArrayList<>(64);
          while (rs.next()) {
            records.add(new MatchRecord(rs.getString("billtype"), rs.getBigDecimal("amt"), rs
                .getBigDecimal("qty"), rs.getLong("entryid")));
          }
          return records;
        });

    // 转换为Map<Long, MatchRecord>
    return matchRecords.stream().collect(Collectors.toMap(MatchRecord::getBillEntryId, e -> e));
  }

  /**
   * 
   * 匹配记录
   */
  static class MatchRecord {
    /**
     * Holds one summed row of the match entry table; amt and qty are totals over all records of
     * that bill type and entry.
     */
    private String billType;
    private BigDecimal amt;
    private BigDecimal qty;
    // 单据分录ID
    private Long billEntryId;

    /**
     * The arguments take amount before quantity, unlike the select order of the query.
     */
    public MatchRecord(String billType, BigDecimal amt, BigDecimal qty, Long billEntryId) {
      this.billType = billType;
      this.amt = amt;
      this.qty = qty;
      this.billEntryId = billEntryId;
    }

    public String getBillType() {
      return billType;
    }

    public void setBillType(String billType) {
      this.billType = billType;
    }

    public BigDecimal getAmt() {
      return amt;
    }

    public void setAmt(BigDecimal amt) {
      this.amt = amt;
    }

    public BigDecimal getQty() {
      return qty;
    }

    public void setQty(BigDecimal qty) {
      this.qty = qty;
    }

    public Long getBillEntryId() {
      return billEntryId;
    }

    public void setBillEntryId(Long billEntryId) {
      this.billEntryId = billEntryId;
    }
  }
}
