/*
 * Carries the input for linking invoices to bills: a list of bill ids, a list of invoice ids and
 * an auto-assign flag. The setters return this, so a caller can build the whole parameter in one
 * chained expression.
 */
package kd.fi.ap.business.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 回写发票关联单据
 */
public class AssignInvoiceParam implements Serializable {

	private static final long serialVersionUID = -8333148419362640110L;
	private boolean isAutoAssign = false;
	/**
	 * Starts as an empty list, so the getter returns a non-null list until the setter stores
	 * whatever reference it is given.
	 */
	private List<Long> billIds = new ArrayList<>(8);
	private List<Long> invoiceIds = new ArrayList<>(8);

	public boolean isAutoAssign() {
		return isAutoAssign;
	}

	public AssignInvoiceParam setAutoAssign(boolean autoAssign) {
		isAutoAssign = autoAssign;
		return this;
	}

	public List<Long> getBillIds() {
		return billIds;
	}

	public AssignInvoiceParam setBillIds(List<Long> billIds) {
		this.billIds = billIds;
		return this;
	}

	public List<Long> getInvoiceIds() {
		return invoiceIds;
	}

	public AssignInvoiceParam setInvoiceIds(List<Long> invoiceIds) {
		this.invoiceIds = invoiceIds;
		return this;
	}
}
