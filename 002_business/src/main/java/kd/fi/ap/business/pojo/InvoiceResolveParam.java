/*
 * Carries the settings for invoice recognition: organization, user, business type, invoice id, a
 * serial-number map, and the counterparty type and id, plus flags for source collection and
 * saving. The defaults are app "ap", counterparty type "bd_supplier", saving on and an empty
 * invoice origin. The constructor reads the current user from RequestContext, so it needs a live
 * request context; setUserId can override that value later. Setters return this for chaining.
 */
package kd.fi.ap.business.pojo;

import java.io.Serializable;
import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * 发票智能识别参数
 *
 */
public class InvoiceResolveParam implements Serializable {

	private static final long serialVersionUID = -8333148419362640110L;
	private long orgId;
	private long userId;
	private String bizType;
	/**
	 * A boxed Long, so it is null until set, while orgId, userId and asstactId are primitives that
	 * read as 0 when never set.
	 */
	private Long invoiceId;
	/**
	 * Left null rather than empty, so code reading getSerialNoMap must handle null when the map
	 * was never supplied.
	 */
	private Map<String, Long> serialNoMap = null;
	private boolean isSrcCollect = false;
	private String appId = "ap";

	private boolean isNeedSave = true;
	private String asstactType = "bd_supplier";

	private long asstactId;

	private String invoiceOrigin = "";

	public InvoiceResolveParam() {
		this.userId = RequestContext.get().getCurrUserId();
	}

	public long getOrgId() {
		return orgId;
	}

	public InvoiceResolveParam setOrgId(long orgId) {
		this.orgId = orgId;
		return this;
	}

	public String getBizType() {
		return bizType;
	}

	public InvoiceResolveParam setBizType(String bizType) {
		this.bizType = bizType;
		return this;
	}

	public Long getInvoiceId() {
		return invoiceId;
	}

	public InvoiceResolveParam setInvoiceId(Long invoiceId) {
		this.invoiceId = invoiceId;
		return this;
	}

	public Map<String, Long> getSerialNoMap() {
		return serialNoMap;
	}

	public InvoiceResolveParam setSerialNoMap(Map<String, Long> serialNoMap) {
		this.serialNoMap = serialNoMap;
		return this;
	}

	public boolean isSrcCollect() {
		return isSrcCollect;
	}

	public InvoiceResolveParam setSrcCollect(boolean srcCollect) {
		isSrcCollect = srcCollect;
		return this;
	}

	public String getAppId() {
		return appId;
	}

	public InvoiceResolveParam setAppId(String appId) {
		this.appId = appId;
		return this;
	}

	public boolean isNeedSave() {
		return isNeedSave;
	}

	public InvoiceResolveParam setNeedSave(boolean needSave) {
		isNeedSave = needSave;
		return this;
	}

	public String getAsstactType() {
		return asstactType;
	}

	public InvoiceResolveParam setAsstactType(String asstactType) {
		this.asstactType = asstactType;
		return this;
	}

	public long getAsstactId() {
		return asstactId;
	}

	public InvoiceResolveParam setAsstactId(long asstactId) {
		this.asstactId = asstactId;
		return this;
	}

	public long getUserId() {
		return userId;
	}

	public InvoiceResolveParam setUserId(long userId) {
		this.userId = userId;
		return this;
	}

	public String getInvoiceOrigin() {
		return invoiceOrigin;
	}

	public InvoiceResolveParam setInvoiceOrigin(String invoiceOrigin) {
		this.invoiceOrigin = invoiceOrigin;
		return this;
	}

	@Override
	public String toString() {
		// Lists every field, including the user id captured when the object was constructed.
		return "InvoiceResolveParam{" +
				"orgId=" + orgId +
				", userId=" + userId +
				", bizType='" + bizType + '\'' +
				", invoiceId=" + invoiceId +
				", serialNoMap=" + serialNoMap +
				", isSrcCollect=" + isSrcCollect +
				", appId='" + appId + '\'' +
				", isNeedSave=" + isNeedSave +
				", asstactType='" + asstactType + '\'' +
				", asstactId=" + asstactId +
				", invoiceOrigin='" + invoiceOrigin + '\'' +
				'}';
	}
}
