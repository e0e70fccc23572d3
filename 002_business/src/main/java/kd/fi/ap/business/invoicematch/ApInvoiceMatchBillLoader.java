/*
 * Loads the one invoice being matched into the match form, as a single header row or as one row
 * per invoice entry, depending on the form's invmatch value.
 */
package kd.fi.ap.business.invoicematch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.fi.ap.business.invoicematch.helper.MatchBillLoaderParam;
import kd.fi.ap.enums.InvMatchType;

public class ApInvoiceMatchBillLoader extends AbstractMatchBillLoader {


  public ApInvoiceMatchBillLoader(MatchBillLoaderParam loaderParam) {
    super(loaderParam);
  }

  /**
   * Replaces the base filters entirely: only the invoice pk, which drops the org, currency, status
   * and shown-entry filters. Outside view mode it also requires a positive unmatched amount at
   * bill level, or, per entry, a positive unmatched amount or quantity by match type.
   */
  @Override
  public List<QFilter> getFilters() {
    List<QFilter> filters = new ArrayList<>(64);
    Long invoicePk = loaderParam.getMatchParam().getInvoicePk();
    filters.add(new QFilter("id", "=", invoicePk));

    if (!loaderParam.getMatchParam().isViewMode()) {
      String invMatch = (String) loaderParam.getModel().getValue("invmatch");
      String matchType = (String) loaderParam.getModel().getValue("matchtype");
      if (invMatch.equals(InvMatchType.BILL.name())) {
        filters.add(new QFilter("unmatchamt", ">", 0));
      } else {
        filters.add(new QFilter(matchType.equals("AMT") ? "entry.e_unmatchamt" : "entry.e_unmatchqty", ">", 0));
      }
    }
    return filters;
  }

  /**
   * Both lists have 24 positions so they fill the same grid columns; at bill level, the entry-only
   * columns are filled with null placeholders.
   */
  @Override
  public List<String> getBillSelectors() {
    List<String> selectors = new ArrayList<>(64);
    String matchType = (String) loaderParam.getModel().getValue("invmatch");
    if (InvMatchType.BILL.name().equals(matchType)) {
      Collections.addAll(
          selectors,
          new String[] {
              "asstacttype", "receivablessupp", "org", "invoicecode", "invoiceno", "invoicetype",
              "issuedate", "receivedate", "buyer", "asstact", "null as field1", "null as field2",
              "null as field3", "null as field4", "null as field5", "amount", "tax", "pricetaxtotal",
              "currency", "unmatchamt", "null as field6", "exchangerate", "matchrule", "id"
          });
    } else {
      Collections.addAll(
          selectors,
          new String[] {
              "asstacttype", "receivablessupp", "org", "invoicecode", "invoiceno", "invoicetype",
              "issuedate", "receivedate", "buyer", "asstact", "entry.e_invname", "entry.quantity",
              "entry.measureunit", "entry.price", "entry.taxrateid", "entry.e_amount", "entry.e_tax",
              "entry.e_pricetaxtotal", "currency", "entry.e_unmatchamt", "entry.e_unmatchqty",
              "exchangerate", "entry.e_matchrule", "entry.id"
          });
    }
    return selectors;
  }

  /**
   * At bill level, hides the entry-only columns that the header query fills with null.
   */
  @Override
  public void afterLoadDatas() {
    super.afterLoadDatas();
    String matchType = (String) loaderParam.getModel().getValue("invmatch");
    if (InvMatchType.BILL.name().equals(matchType)) {
      loaderParam.getView().setVisible(Boolean.FALSE, new String[] {
          "e_invname", "quantity", "price", "measureunit", "taxrateid", "unmatchqty",
      });
    }
  }

  /**
   * No sort clause; rows come in the query's own order.
   */
  @Override
  protected String getOrderBys() {
    return null;
  }
}
