// Stand-in for the Cosmic platform: write-back rules of a target entity, from "writeback" in its schema:
// [{"source": entity, "op": opKey, "formulas": [{"sourcefield": key, "expression": formula over target fields}]}]
package kd.bos.metadata.botp;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.WriteBackFormula;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.host.Schemas;

public class WriteBackRuleReader {
    public List<WriteBackRuleElement> loadRules(String targetEntityNumber) {
        List<WriteBackRuleElement> rules = new ArrayList<>();
        JSONObject schema = Schemas.json(targetEntityNumber);
        JSONArray array = schema == null ? null : schema.getJSONArray("writeback");
        for (int i = 0; array != null && i < array.size(); i++) {
            JSONObject r = array.getJSONObject(i);
            List<WriteBackFormula> formulas = new ArrayList<>();
            JSONArray fs = r.getJSONArray("formulas");
            for (int j = 0; fs != null && j < fs.size(); j++) {
                CRCondition formula = new CRCondition();
                formula.setExpression(fs.getJSONObject(j).getString("expression"));
                formulas.add(new WriteBackFormula(fs.getJSONObject(j).getString("sourcefield"), formula));
            }
            rules.add(new WriteBackRuleElement(r.getString("source"), r.getString("op"), formulas));
        }
        return rules;
    }
}
