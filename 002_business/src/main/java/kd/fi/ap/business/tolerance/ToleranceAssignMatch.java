/*
 * Decides whether a tolerance scheme applies to a bill by checking assignment records that pair a
 * scheme pk with a type pk. Assignments are flattened to "schemepk_typepk" strings. A bill matches
 * if its org, its asstact, or the material on any detail row forms one of those strings together
 * with the scheme's pk.
 */
package kd.fi.ap.business.tolerance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 分配匹配类
 */
public class ToleranceAssignMatch {
    /**
     * 当前设计只能支持到 特定供应商、特定组织、特定物料的分配，如果需要更加细化可以拓展各种条件的组合。
     */
    /**
     * 查询所有的分配集合
     * @return list(方案pk_供应商or物料or组织) list(格式)
     */
    public static List<String> queryToleranceAssign(){
        // Queries every assignment row with no filter, so the list grows with the table and
        // duplicate pairs are kept.
        List<String> assignSchemeList = new ArrayList<>();
        DynamicObjectCollection assignSchemes = QueryServiceHelper.query("ap_tolerance_assign", "id,typepk,schemepk", null);
        for (DynamicObject assignScheme : assignSchemes) {
            assignSchemeList.add(_link(assignScheme.getString("schemepk"),assignScheme.getString("typepk")));
        }
        return assignSchemeList;
    }

    /**
     * 判断匹配关系
     * @param bill
     * @param scheme
     * @return
     */
    public static boolean isMatchenScheme(DynamicObject bill, DynamicObject scheme){
        // The whole assignment list is queried again on each call.
        List<String> assignSchemeList = queryToleranceAssign();
        String schemepk = scheme.getPkValue().toString();

        String orgpk = bill.getDynamicObject("org").getPkValue().toString();
        DynamicObject asstact = bill.getDynamicObject("asstact");
        String supplierpk = asstact == null ? "" : asstact.getPkValue().toString();

        if (assignSchemeList.contains(_link(schemepk,orgpk)) || assignSchemeList.contains(_link(schemepk,supplierpk)) ){
            return true;
        }

        // The bill's entity name must be a SourcebillInfoEnum constant, otherwise valueOf throws
        // IllegalArgumentException. The enum then supplies the detail collection key and the
        // material key.
        String detailMark = SourcebillInfoEnum.valueOf(bill.getDataEntityType().getName()).getDetailentry();
        String materialMark = SourcebillInfoEnum.valueOf(bill.getDataEntityType().getName()).getMaterial();
        DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection(detailMark);
        // Returns true at the first detail row whose material is assigned; rows without material
        // are skipped.
        for (DynamicObject detailEntry : detailEntrys) {
            DynamicObject material = detailEntry.getDynamicObject(materialMark);
            if (material != null && assignSchemeList.contains(_link(schemepk,material.getPkValue().toString()))){
                return true;
            }
        }
        return false;
    }
    /**
     * Joins the two parts with an underscore; for example, scheme 10 and org 20 give "10_20".
     */
    private static String _link(String a,String b){
        return a.concat("_").concat(b);
    }
}
