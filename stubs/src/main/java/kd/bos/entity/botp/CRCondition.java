// Stand-in for the Cosmic platform: a condition or formula as saved in JSON (expression, its caption, filter rows)
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
    private String expression;
    private String exprTran;
    private FilterCondition filterCondition;

    /** the formula over field keys, e.g. "e_amount-e_tax" */
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** the formula with field captions */
    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
