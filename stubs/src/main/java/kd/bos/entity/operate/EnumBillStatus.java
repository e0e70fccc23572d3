// Stand-in for the Cosmic platform: bill statuses (A saved, B submitted, C audited)
package kd.bos.entity.operate;

public enum EnumBillStatus {
    A, B, C
}
