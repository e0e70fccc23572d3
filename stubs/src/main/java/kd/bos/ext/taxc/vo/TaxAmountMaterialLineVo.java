// Stand-in for the tax cloud extension: one tax line of a bill
package kd.bos.ext.taxc.vo;

public class TaxAmountMaterialLineVo {
}
