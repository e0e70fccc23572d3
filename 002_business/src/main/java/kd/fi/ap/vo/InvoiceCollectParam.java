/*
 * Mutable parameter bag for invoice collection: the app id, operation key and action id, plus a
 * form view and a string map of returned invoice-cloud data. All fields stay null until set.
 */
package kd.fi.ap.vo;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 发票采集参数：应用、操作，以及从界面采集时的视图和发票云返回数据
 */
public class InvoiceCollectParam {
    private String appId;
    private String operateKey;
    private String actionId;
    private IFormView formView;
    /**
     * Both keys and values are strings, and the setter keeps the caller's map reference rather
     * than a copy.
     */
    private Map<String, String> returnData;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public Map<String, String> getReturnData() {
        return returnData;
    }

    public void setReturnData(Map<String, String> returnData) {
        this.returnData = returnData;
    }
}
