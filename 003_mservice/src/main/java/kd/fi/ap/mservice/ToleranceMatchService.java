/*
 * Finds control records that fall outside a tolerance range. getResultByToleranceType looks up the
 * enabled tolerance type for the controller, contraster and item pair, and getSchemeRow picks that
 * type's row from the enabled scheme for the same controller and contraster. Each record is then
 * tried against the row's rules in stored order with isMatch, and the first matching rule is
 * tested with isOver. Both helpers read rule fields through the row's parsed field map, which
 * renames rule fields to dimension key names or limit names.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 容差匹配：按容差类型（ap_tolerancetype）和容差方案（ap_tolerancescheme）找出超出容差的控制数据。
 * 方案分录指定容差维度（e_tolerancedim，如 ",bd_supplier,bd_material"）和子分录字段映射（e_dimensionmap：
 * 字段 -> "<维度>_pk" 为维度取值（逗号分隔的主键，空为不限），字段 -> tolerancelimit/upperlimit/lowerlimit 为容差）。
 */
public class ToleranceMatchService {

    /** 容差限制：按比例（%） */
    private static final String LIMIT_PER = "PER";
    /**
     * Divisor that turns a percentage limit into a share of the contrast value.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * @param controller   控制方单据
     * @param contraster   对照方单据
     * @param controlItem  控制项
     * @param contrastItem 对照项
     * @param params       每条控制数据：controlvalue、contrastvalue、precision、pk 及各维度取值（如 bd_supplier、bos_org，
     *                     bd_materialgroup 可为主键列表）
     * @return 匹配到容差且超出容差范围的控制数据
     */
    public List<Map<String, Object>> getResultByToleranceType(String controller, String contraster, String controlItem,
            String contrastItem, List<Map<String, Object>> params) {
        // Result list; it is returned empty when there is no type, no scheme row or no params.
        List<Map<String, Object>> overs = new ArrayList<>(8);
        DynamicObject type = QueryServiceHelper.queryOne("ap_tolerancetype", "id", new QFilter[]{
                new QFilter("controller", "=", controller), new QFilter("contraster", "=", contraster),
                new QFilter("controlitem", "=", controlItem), new QFilter("contrastitem", "=", contrastItem),
                new QFilter("enable", "=", Boolean.TRUE)});
        // Without an enabled tolerance type for this exact controller, contraster and item
        // combination there is nothing to check, so no record is over.
        if (type == null || params.isEmpty()) {
            return overs;
        }
        // The scheme must carry a row for this type; if the scheme or the row is missing, no
        // record is reported.
        DynamicObject schemeRow = getSchemeRow(controller, contraster, type.getLong("id"));
        if (schemeRow == null) {
            return overs;
        }
        String dimStr = schemeRow.getString("e_tolerancedim");
        // The stored dimension text starts with a comma, so the first character is dropped before
        // splitting: ",bd_supplier,bd_material" gives [bd_supplier, bd_material]. Null, empty or
        // one-character text gives no dimensions, and then every rule matches every record.
        String[] dims = dimStr == null || dimStr.length() < 2 ? new String[0] : dimStr.substring(1).split(",");
        Map<String, String> fieldMap = JSON.parseObject(schemeRow.getString("e_dimensionmap"), Map.class);
        List<DynamicObject> rules = schemeRow.getDynamicObjectCollection("subentry");
        for (Map<String, Object> param : params) {
            for (DynamicObject rule : rules) {
                // Only the first matching rule is applied to a record. The break stops later rules
                // even when that rule finds no excess, and a record that matches no rule is never
                // reported.
                if (isMatch(rule, fieldMap, dims, param)) {
                    if (isOver(rule, fieldMap, param)) {
                        overs.add(param);
                    }
                    break;
                }
            }
        }
        return overs;
    }

    /**
     * Loads the full scheme because the query result holds only its id. It then returns the first
     * entry row whose tolerance type id equals typeId, or null.
     */
    private DynamicObject getSchemeRow(String controller, String contraster, long typeId) {
        DynamicObject scheme = QueryServiceHelper.queryOne("ap_tolerancescheme", "id", new QFilter[]{
                new QFilter("controller", "=", controller), new QFilter("contraster", "=", contraster),
                new QFilter("enable", "=", Boolean.TRUE)});
        if (scheme == null) {
            return null;
        }
        scheme = BusinessDataServiceHelper.loadSingle(scheme.getLong("id"), "ap_tolerancescheme");
        for (DynamicObject row : scheme.getDynamicObjectCollection("entry")) {
            DynamicObject rowType = row.getDynamicObject("e_tolerancetypeid");
            if (rowType != null && rowType.getLong("id") == typeId) {
                return row;
            }
        }
        return null;
    }

    /** 控制数据的每个维度取值都在容差行该维度的范围内（范围为空不限） */
    private boolean isMatch(DynamicObject rule, Map<String, String> fieldMap, String[] dims, Map<String, Object> param) {
        for (String dim : dims) {
            // Gathers the allowed keys of this dimension from every rule field mapped to
            // "<dim>_pk". A value "101, 102" gives {101, 102}, blank pieces are skipped, and a
            // non-numeric piece throws NumberFormatException.
            Set<Long> pks = new HashSet<>(8);
            for (Map.Entry<String, String> field : fieldMap.entrySet()) {
                if ((dim + "_pk").equals(field.getValue())) {
                    String value = rule.getString(field.getKey());
                    for (String pk : value == null ? new String[0] : value.split(",")) {
                        if (!pk.trim().isEmpty()) {
                            pks.add(Long.valueOf(pk.trim()));
                        }
                    }
                }
            }
            // No keys for this dimension means the rule does not restrict it.
            if (pks.isEmpty()) {
                continue;
            }
            Object value = param.get(dim);
            // A record value may be a collection of keys, such as several material groups, or a
            // single key. It matches when any one of them is allowed; a null or empty value never
            // matches.
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
            boolean contains = false;
            for (Object v : values) {
                contains = contains || (v != null && !"".equals(v) && pks.contains(Long.valueOf(v.toString())));
            }
            if (!contains) {
                return false;
            }
        }
        return true;
    }

    /** 控制值不在 [对照值 - 下限, 对照值 + 上限]（按比例时上下限为对照值的百分比）之内 */
    private boolean isOver(DynamicObject rule, Map<String, String> fieldMap, Map<String, Object> param) {
        Map<String, Object> limits = new HashMap<>(4);
        // Maps each limit name to the rule's value, so limits.get("upperlimit") reads whichever
        // rule field is mapped to upperlimit.
        fieldMap.forEach((field, name) -> limits.put(name, rule.get(field)));
        // Limits are taken as absolute values. A missing limit counts as zero, which closes the
        // range at the contrast value on that side.
        BigDecimal upper = toDecimal(limits.get("upperlimit")).abs();
        BigDecimal lower = toDecimal(limits.get("lowerlimit")).abs();
        BigDecimal control = toDecimal(param.get("controlvalue"));
        BigDecimal contrast = toDecimal(param.get("contrastvalue"));
        if (LIMIT_PER.equals(limits.get("tolerancelimit"))) {
            // Percentage limits scale with the contrast value: contrast 200, upper 10 and lower 5
            // give 20 and 10, so the range is [190, 220]. Dividing by 100 always ends exactly, so
            // no rounding mode is needed.
            upper = contrast.abs().multiply(upper).divide(HUNDRED);
            lower = contrast.abs().multiply(lower).divide(HUNDRED);
        }
        BigDecimal max = contrast.add(upper);
        BigDecimal min = contrast.subtract(lower);
        Object precision = param.get("precision");
        // Only the bounds are rounded, half up, to the record's precision, while the control value
        // keeps its own scale; for example, a max of 220.125 at precision 2 becomes 220.13.
        if (precision != null) {
            int scale = Integer.parseInt(precision.toString());
            max = max.setScale(scale, RoundingMode.HALF_UP);
            min = min.setScale(scale, RoundingMode.HALF_UP);
        }
        // Bounds are inclusive: a control value equal to max or min is within tolerance.
        return control.compareTo(max) > 0 || control.compareTo(min) < 0;
    }

    /**
     * Null or empty text reads as zero. Any other value must be numeric text, or BigDecimal throws
     * NumberFormatException.
     */
    private static BigDecimal toDecimal(Object value) {
        return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
