// Stand-in for the Cosmic platform: evaluates formulas over named values (see kd.bos.host.Expr for the forms)
package kd.bos.formula;

import java.util.Map;

import kd.bos.host.Expr;

public final class FormulaEngine {
    private FormulaEngine() {
    }

    public static Object execExcelFormula(String expression, Map<String, Object> variables) {
        return Expr.eval(expression, name -> {
            if (!variables.containsKey(name)) {
                throw new IllegalArgumentException("formula variable '" + name + "' has no value: " + expression);
            }
            return variables.get(name);
        });
    }

    public static String[] extractVariables(String expression) {
        return Expr.variables(expression);
    }
}
