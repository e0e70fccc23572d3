/*
 * Carries the options for deleting invoice entry rows: a map of Long keys to sets of Long ids,
 * flags for saving, bill close and invoice row deletion, and an app id and operation key that
 * default to "ap" and "deleteinventry". Each setter returns this so calls can be chained.
 */
package kd.fi.ap.business.pojo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 发票删除分录行参数
 */
public class InvEntryDeleteParam implements Serializable {

	/**
	 * The same serialVersionUID value is also used by the other serializable parameter classes in
	 * this package.
	 */
	private static final long serialVersionUID = -8333148419362640110L;
	private boolean isSave = true;
	/**
	 * Starts as an empty map, so a caller that never sets it passes no entries. The setter stores
	 * the given map reference, and toString prints it in full.
	 */
	private Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>(8);
	private boolean isBillClose = false;
	private String appId = "ap";
	private String operateKey = "deleteinventry";
	/**
	 * 是否删除发票的分录
	 */
	private boolean isDeleteInvRow = true;

	public boolean isSave() {
		return isSave;
	}

	public InvEntryDeleteParam setSave(boolean save) {
		isSave = save;
		return this;
	}

	public Map<Long, Set<Long>> getBill4InvoiceMap() {
		return bill4InvoiceMap;
	}

	public InvEntryDeleteParam setBill4InvoiceMap(Map<Long, Set<Long>> bill4InvoiceMap) {
		this.bill4InvoiceMap = bill4InvoiceMap;
		return this;
	}

	public boolean isBillClose() {
		return isBillClose;
	}

	public InvEntryDeleteParam setBillClose(boolean billClose) {
		isBillClose = billClose;
		return this;
	}

	public String getAppId() {
		return appId;
	}

	public InvEntryDeleteParam setAppId(String appId) {
		this.appId = appId;
		return this;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public InvEntryDeleteParam setOperateKey(String operateKey) {
		this.operateKey = operateKey;
		return this;
	}

	public boolean isDeleteInvRow() {
		return isDeleteInvRow;
	}

	public InvEntryDeleteParam setDeleteInvRow(boolean deleteInvRow) {
		isDeleteInvRow = deleteInvRow;
		return this;
	}

	@Override
	public String toString() {
		return "InvEntryDeleteParam{" +
				"isSave=" + isSave +
				", bill4InvoiceMap=" + bill4InvoiceMap +
				", isBillClose=" + isBillClose +
				", appId='" + appId + '\'' +
				", operateKey='" + operateKey + '\'' +
				", isDeleteInvRow=" + isDeleteInvRow +
				'}';
	}
}
