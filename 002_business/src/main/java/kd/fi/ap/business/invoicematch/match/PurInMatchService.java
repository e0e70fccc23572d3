/*
 * Supplies the purchase inbound bill side of invoice matching for the inherited match service. It
 * names the fields to query and builds the filter for candidate entry rows. It also turns each
 * queried row into a MatchResultItem. That item starts from the base conversion, is set to
 * quantity matching, and gets an uninvoiced quantity and a rounded uninvoiced amount. The filter
 * keeps rows with the match result's supplier, settlement org, currency and material and a nonzero
 * remaining base quantity, narrowed to one purchase order when an order number is given.
 */
package kd.fi.ap.business.invoicematch.match;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.ap.vo.MatchResult;
import kd.fi.ap.vo.MatchResultItem;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.adjexch.BillFieldMappingVO;

public class PurInMatchService extends AbstractInvMatchService {

    @Override
    protected void getMatchSelector(Set<String> selectors) {
        selectors.add("biztime");
        selectors.add("settlecurrency.amtprecision");
        selectors.add("billentry.id");
        selectors.add("billentry.material");
        selectors.add("billentry.materialmasterid");
        selectors.add("billentry.materialname");
        selectors.add("billentry.unit");
        selectors.add("billentry.qty");
        selectors.add("billentry.baseunit");
        selectors.add("billentry.baseqty");
        selectors.add("billentry.price");
        selectors.add("billentry.remainjoinpriceqty");
        selectors.add("billentry.remainjoinpricebaseqty");
        selectors.add("billentry.returnqty");
        selectors.add("billentry.returnbaseqty");
        selectors.add("billentry.unverifyqty");
        selectors.add("billentry.unverifybaseqty");
        selectors.add("billentry.amount");
        selectors.add("billentry.taxrate");
        selectors.add("billentry.taxamount");
        selectors.add("billentry.amountandtax");
    }

    @Override
    protected MatchResultItem matchBill2Vo(DynamicObject bill, Set<BillFieldMappingVO> fieldMapping) {
        MatchResultItem item = super.matchBill2Vo(bill, fieldMapping);
        //基本数据
        item.setMatchType("QTY");
        item.setBiztime(bill.getDate("biztime"));
        // The settlement currency's amount precision sets the scale of the uninvoiced amount
        // computed below.
        Integer amtprecision = bill.getInt("settlecurrency.amtprecision");

        //单据行数据
        item.setEntryId(bill.get("billentry.id"));
        item.setMaterialId(bill.getLong("billentry.materialmasterid"));
        item.setMaterialname(bill.getString("billentry.materialname"));
        item.setUnitId(bill.getLong("billentry.unit"));
        item.setQty(bill.getBigDecimal("billentry.qty"));
        item.setBaseunitId(bill.getLong("billentry.baseunit"));
        item.setBaseqty(bill.getBigDecimal("billentry.baseqty"));
        item.setPrice(bill.getBigDecimal("billentry.price"));

        // 待发票数量取待发票本位币数量与未核销本位币数量中绝对值较小者
        BigDecimal uninvoicedbaseqty = bill.getBigDecimal("billentry.remainjoinpricebaseqty");//待发票本位币数量
        BigDecimal unverifybaseqty = bill.getBigDecimal("billentry.unverifybaseqty");//未核销本位币数量
        // Example: remaining base qty -5 and unverified base qty -3 give |-5| > |-3|, so the
        // unverified figures are used. Equal absolute values keep the remaining join-price
        // figures. Base and non-base quantities always come from the same source, so the pair
        // stays consistent.
        if (uninvoicedbaseqty.abs().compareTo(unverifybaseqty.abs()) > 0) {// 数量可能为负数，按绝对值比较
            item.setUninvoicedbaseqty(unverifybaseqty);
            item.setUninvoicedqty(bill.getBigDecimal("billentry.unverifyqty"));
        } else {
            item.setUninvoicedbaseqty(uninvoicedbaseqty);
            BigDecimal uninvoicedqty = bill.getBigDecimal("billentry.remainjoinpriceqty");//待发票数量
            item.setUninvoicedqty(uninvoicedqty);
        }

        item.setAmount(bill.getBigDecimal("billentry.amount"));
        item.setTaxrate(bill.getBigDecimal("billentry.taxrate"));
        item.setTaxamount(bill.getBigDecimal("billentry.taxamount"));
        item.setAmountandtax(bill.getBigDecimal("billentry.amountandtax"));

        //计算待匹配金额 = 待匹配数 * 单价
        item.setUninvoicedamt(item.getUninvoicedqty().multiply(item.getPrice()).setScale(amtprecision, RoundingMode.HALF_UP));

        return item;
    }

    @Override
    protected QFilter getMatchBillFilter(MatchResult matchResult) {
        Long asstactId = matchResult.getAsstactId();
        QFilter filter = new QFilter("billentry.invoicesupplier.masterid", "=", asstactId);
        filter.and(new QFilter("billentry.entrysettleorg", "=", matchResult.getOrgId()));
        filter.and(new QFilter("settlecurrency", "=", matchResult.getCurrencyId()));
        // Rows with zero remaining base quantity are excluded; negative values still pass.
        filter.and(new QFilter("billentry.remainjoinpricebaseqty", "!=", BigDecimal.ZERO));
        filter.and(new QFilter("billentry.materialmasterid", "=", matchResult.getMaterialId()));
        String orderbillno = matchResult.getOrderbillno();
        // The order conditions apply only when the match result has an order number; without one,
        // rows are not limited to any purchase order.
        if (EmptyUtils.isNotEmpty(orderbillno)) {
            filter.and(new QFilter("billentry.mainbillentity", "=", "pm_purorderbill"));
            filter.and(new QFilter("billentry.mainbillnumber", "=", orderbillno));
        }
        return filter;
    }

    @Override
    protected String getMatchBillEntity() {
        return "im_purinbill";
    }
}
