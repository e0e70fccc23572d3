/*
 * Evaluates tolerance formulas stored as serialized CRCondition JSON. The expression is read with
 * spaces removed, and the formula engine extracts its variable names. Each variable is then bound,
 * either from a DynamicObject field read as BigDecimal or from a supplied map, before the
 * Excel-style formula runs. execFormulaSaved first lowers bound values using the save-time
 * write-back rules between two entities. Metadata lookups decide whether a formula's first field
 * lives on the bill header or in an entry, and isSame compares two formulas on that basis.
 */
package kd.fi.ap.business.tolerance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.WriteBackFormula;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.formula.FormulaEngine;
import kd.bos.metadata.botp.WriteBackRuleReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * @Description 公式解析类
 */
public class FormulaUtil {
    /**
     * Parses the JSON formula, then delegates to execExpression. obj must therefore hold a field
     * for every variable in the expression.
     */
    public static BigDecimal execFormula(String formula, DynamicObject obj){
        String expression = getExpression(formula);
        return execExpression(expression,obj);
    }
    /**
     * Each extracted variable name is read from obj as a BigDecimal under the same key. The engine
     * result is cast to BigDecimal, so a result of any other type fails the cast.
     */
    public static BigDecimal execExpression(String expression, DynamicObject obj){
        List<String> fields = getFields(expression);
        Map<String, Object> variableMap = new HashMap<>(10);
        for (String field : fields) {
            variableMap.put(field, obj.getBigDecimal(field));
        }
        BigDecimal result = (BigDecimal) FormulaEngine.execExcelFormula(expression,variableMap);
        return result;
    }
    /**
     * Evaluates against the caller's map and passes that same map to the engine. Callers must
     * already have stored a value under each variable name.
     */
    public static BigDecimal execFormula(String formula, Map<String, Object> variableMap){
        String expression = getExpression(formula);
        List<String> fields = getFields(expression);
        for (String field : fields) {
            variableMap.put(field,variableMap.get(field));
        }
        BigDecimal result = (BigDecimal) FormulaEngine.execExcelFormula(expression,variableMap);
        return result;
    }

    /**
     *
     * 核心单据中--在执行公式之前判断是否有回写--具体实现在回写操作时,前面的回写操作需要减去一次变量值
     */
    public static BigDecimal execFormulaSaved(String formula,Map<String, Object> variableMap,DynamicObject detail,String controlParty, String oppositeParty,DynamicObject bill){
        String expression = getExpression(formula);
        List<String> fields = getFields(expression);

        // Keeps only controlParty's write-back rules whose source entity is oppositeParty and
        // whose operation is save. Each rule formula's source commit field key is mapped to its
        // expression; when two formulas share a key, the later one wins.
        WriteBackRuleReader wbrReader = new WriteBackRuleReader();
        List<WriteBackRuleElement> loadRules = wbrReader.loadRules(controlParty);
        loadRules = loadRules.stream().filter(wbrEle->oppositeParty.equals(wbrEle.getSourceEntityNumber()) && "save".equalsIgnoreCase(wbrEle.getOp())).collect(Collectors.toList());
        Map<String,String> sfKeyToTFormula = new HashMap<>();
        for (WriteBackRuleElement wbrEle : loadRules) {
            List<WriteBackFormula> wbFormulas = wbrEle.getFormulas();
            for (WriteBackFormula wbFormula : wbFormulas) {
                sfKeyToTFormula.put(wbFormula.getSourceCommitFieldKey(),wbFormula.getFormula().getExpression());
            }
        }
        // For each variable that is such a commit field, the stored bill is reloaded by bill's pk.
        // The entry row with detail's pk replaces detail, and the write-back expression evaluated
        // on that stored row is subtracted from the map value. For example, a map value of 100 and
        // a stored write-back result of 30 leave 70. The map value must be non-null or subtract
        // throws. If no row matches, the passed detail is used, and the replaced detail carries
        // over to later fields.
        for (String field : fields) {
            if (!sfKeyToTFormula.isEmpty()&&sfKeyToTFormula.get(field)!=null) {
                BigDecimal value = (BigDecimal) variableMap.get(field);
                DynamicObjectCollection entryDetails = BusinessDataServiceHelper.loadSingle(bill.getPkValue(),controlParty).getDynamicObjectCollection(detail.getDataEntityType().getName());
                for (DynamicObject entryDetail : entryDetails) {
                    if (detail.getPkValue().equals(entryDetail.getPkValue())){
                        detail = entryDetail;
                        break;
                    }
                }
                BigDecimal opValue = execExpression(sfKeyToTFormula.get(field), detail);
                variableMap.put(field, value.subtract(opValue));
            }
        }
        // The caller's map now holds the reduced values and is evaluated as is.
        BigDecimal result = (BigDecimal) FormulaEngine.execExcelFormula(expression,variableMap);
        return result;
    }

    /**
     * 公式的首个字段是否位于单据头
     */
    public static Boolean isHead(String entityType,String formula){
        // True when the entity owning the first variable has the same name as the main entity,
        // that is, when the field sits on the header rather than in an entry.
        String entryTypeName = getEntryTypeName(entityType, formula);
        return entryTypeName.equals(entityType);
    }

    /**
     * Looks up the expression's first variable among the entity's fields and returns the name of
     * its parent entity. An expression with no variables makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public static String getEntryTypeName(String entityType,String formula){
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityType);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        String expression = getExpression(formula);
        List<String> fields = getFields(expression);
        IDataEntityProperty iDataEntityProperty = allFields.get(fields.get(0));
        String entryTypeName = iDataEntityProperty.getParent().getName();
        return entryTypeName;
    }
    /**
     * Strips every space, so "a + b" becomes "a+b" before extraction and evaluation.
     */
    public static String getExpression(String formula){
        // 获取变量名+运算符--构成表达式：结果类型+运算符
        CRCondition condition = SerializationUtils.fromJsonString(formula, CRCondition.class);
        String expression = condition.getExpression();
        return expression.replace(" ","");
    }
    /**
     * Parses the formula the same way but returns the condition's translated display text, also
     * without spaces; ToleranceLog uses it for readable log fields.
     */
    public static String getExprTran(String formula){
        // 获取变量名+运算符--构成表达式：结果类型+运算符
        CRCondition condition = SerializationUtils.fromJsonString(formula, CRCondition.class);
        String exprTran = condition.getExprTran();
        return exprTran.replace(" ","");
    }
    /**
     * Copies the engine's extracted names into a new mutable list in the engine's order.
     * getEntryTypeName relies on the first entry.
     */
    public static List<String> getFields(String expression){
        List<String> fields = new ArrayList<>();
        String[] variables = FormulaEngine.extractVariables(expression);
        fields = new ArrayList<>(Arrays.asList(variables));
        return fields;
    }

    /**
     * 公式所在位置是否一致
     * @param entityType1
     * @param formula1
     * @param entityType2
     * @param formula2
     * @return
     */
    public static Boolean isSame(String entityType1,String formula1,String entityType2,String formula2){
        // True when both formulas are on the header or both are in entries. Each isHead call loads
        // metadata, so up to four lookups are made.
        if ((isHead(entityType1,formula1)&&isHead(entityType2,formula2)) ||
            (!isHead(entityType1,formula1)&&!isHead(entityType2,formula2)) ){
            return true;
        }else{
            return false;
        }
    }

    @Deprecated
    private static Boolean isOperator(char c){
        return '+'== c || '-'== c || '*'== c || '/'==c || '(' ==c || ')' ==c;
    }
}
