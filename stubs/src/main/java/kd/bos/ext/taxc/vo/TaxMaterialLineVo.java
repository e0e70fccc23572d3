// Stand-in for the tax cloud extension: the tax code of one bill line
package kd.bos.ext.taxc.vo;

public class TaxMaterialLineVo {
}
