/*
 * Carries one matching condition of a scheme: a matchfield key paired with a mappingfield key,
 * plus isforce and ispreset flags, which default to false.
 */
package kd.fi.ap.vo;

/**
 * 发票匹配方案的匹配条件：发票字段与匹配单据字段的映射
 */
public class MatchSchemeEntryVO {
    private boolean isforce;
    private boolean ispreset;
    private String matchfield;
    private String mappingfield;

    public void setIsforce(boolean isforce) {
        this.isforce = isforce;
    }

    public void setIspreset(boolean ispreset) {
        this.ispreset = ispreset;
    }

    public String getMatchfield() {
        return matchfield;
    }

    public void setMatchfield(String matchfield) {
        this.matchfield = matchfield;
    }

    public String getMappingfield() {
        return mappingfield;
    }

    public void setMappingfield(String mappingfield) {
        this.mappingfield = mappingfield;
    }
}
