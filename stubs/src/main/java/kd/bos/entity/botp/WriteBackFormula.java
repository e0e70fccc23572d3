// Stand-in for the Cosmic platform: one write-back formula: the source field written back and the formula over target fields
package kd.bos.entity.botp;

public class WriteBackFormula {
    private final String sourceCommitFieldKey;
    private final CRCondition formula;

    public WriteBackFormula(String sourceCommitFieldKey, CRCondition formula) {
        this.sourceCommitFieldKey = sourceCommitFieldKey;
        this.formula = formula;
    }

    public String getSourceCommitFieldKey() {
        return sourceCommitFieldKey;
    }

    public CRCondition getFormula() {
        return formula;
    }
}
