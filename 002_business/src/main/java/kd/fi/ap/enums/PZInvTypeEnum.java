/*
 * Invoice-cloud invoice types that carry no item lines, each with a localized display name.
 */
package kd.fi.ap.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 发票云（票据）发票类型：无明细行的发票按类型名称生成一行
 */
public enum PZInvTypeEnum {
    QUOTA("quota", "定额发票"),
    PLANE("plane", "航空运输电子客票行程单"),
    TRAIN("train", "火车票"),
    TAXI("taxi", "出租车票"),
    TOLL("toll", "过路费发票"),
    PASSENGER("passenger", "客运汽车票"),
    PAYLETTER("payletter", "风景名胜区门票"),
    OVERSEAS("overseas", "海外发票");

    private final String type;
    private final String name;

    PZInvTypeEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    /** 类型名称；未知类型返回类型本身 */
    public static String getName(String type) {
        for (PZInvTypeEnum item : values()) {
            // Matching ignores case, so "Train" yields the localized name under key
            // "PZInvTypeEnum_train"; any unknown string comes back unchanged, and null comes back
            // as null.
            if (item.type.equalsIgnoreCase(type)) {
                return ResManager.loadKDString(item.name, "PZInvTypeEnum_" + item.type, "fi-ap-business", new Object[0]);
            }
        }
        return type;
    }
}
