/*
 * Collection result with two serial-number lists that are created empty and never replaced, so the
 * getters never return null and callers add to the returned lists directly.
 */
package kd.fi.ap.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 发票采集结果：已处理（从待采集列表移除）与未保存的发票流水号
 */
public class CloudInvoiceResultVO {
    private final List<String> hasRemoveSerialNos = new ArrayList<>(8);
    private final List<String> unSaveSerialNos = new ArrayList<>(8);

    public List<String> getHasRemoveSerialNos() {
        return hasRemoveSerialNos;
    }

    public List<String> getUnSaveSerialNos() {
        return unSaveSerialNos;
    }
}
