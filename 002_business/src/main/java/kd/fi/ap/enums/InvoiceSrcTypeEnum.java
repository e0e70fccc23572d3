/*
 * Seven source-type codes, "1" to "7", stored in a payable bill's invoice-source rows, each with a
 * localized display name.
 */
package kd.fi.ap.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 应付单票源分录的来源类型（inventry.i_srctype）
 */
public enum InvoiceSrcTypeEnum {
    ASSIGNFINAPBILL("1", "收票单指定应付"),
    BYINVOICE("2", "收票单下推"),
    ASSIGNINVOICE("3", "应付指定发票"),
    INVOICECOLLECT("4", "发票归集"),
    INVOICEMATCH("5", "发票匹配"),
    COORDINATEINVOICE("6", "协同发票"),
    SUPPLIERCOORDINATE("7", "供应商协同");

    private final String value;
    private final String name;

    InvoiceSrcTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** 来源类型的名称，未知类型（二开扩展）返回 null */
    public static String getName(String value) {
        for (InvoiceSrcTypeEnum type : values()) {
            // Matching is exact, so "4" is found but " 4" is not. Null or unknown codes return
            // null, and InvoiceHelper.getExtendSrcTypes uses that null to pick out combo values
            // outside this enum.
            if (type.value.equals(value)) {
                return ResManager.loadKDString(type.name, "InvoiceSrcTypeEnum_" + type.value, "fi-ap-business", new Object[0]);
            }
        }
        return null;
    }
}
