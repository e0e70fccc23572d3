// Stand-in for the Cosmic platform: a write-back rule of a target entity towards one source entity on one operation
package kd.bos.entity.botp;

import java.util.List;

public class WriteBackRuleElement {
    private final String sourceEntityNumber;
    private final String op;
    private final List<WriteBackFormula> formulas;

    public WriteBackRuleElement(String sourceEntityNumber, String op, List<WriteBackFormula> formulas) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.op = op;
        this.formulas = formulas;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getOp() {
        return op;
    }

    public List<WriteBackFormula> getFormulas() {
        return formulas;
    }
}
