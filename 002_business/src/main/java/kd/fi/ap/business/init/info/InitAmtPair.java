/*
 * Holds the payable, business and paid opening amounts for one dimension and currency, and any of
 * the three may be null. The addAndGet methods add into a single slot and treat a null side as
 * absent rather than failing. This lets merge combine pairs that each filled only one slot.
 */
package kd.fi.ap.business.init.info;

import java.math.BigDecimal;

import kd.fi.arapcommon.init.info.AmtPair;

/**
 * 应付期初返回值类
 */
public class InitAmtPair extends AmtPair{
	private static final long serialVersionUID = -1086191426496333387L;
	private BigDecimal finAmt;//应付金额
	private BigDecimal bizAmt;//业务金额
	private BigDecimal paidAmt;//已付金额
	
	public InitAmtPair(BigDecimal finAmt, BigDecimal bizAmt, BigDecimal paidAmt) {
		super();
		this.finAmt = finAmt;
		this.bizAmt = bizAmt;
		this.paidAmt = paidAmt;
	}
	
	/**
	 * Starts all three slots at zero, unlike the three-argument constructor, which keeps any null
	 * it is given.
	 */
	public InitAmtPair() {
		this.finAmt = BigDecimal.ZERO;
		this.bizAmt = BigDecimal.ZERO;
		this.paidAmt = BigDecimal.ZERO;
	}
	
	public BigDecimal addAndGetFinAmt(BigDecimal value) {
		finAmt = addAndGet(finAmt, value);
		return finAmt;
	}


	public BigDecimal addAndGetBizAmt(BigDecimal value) {
		bizAmt = addAndGet(bizAmt, value);
		return bizAmt;
	}

	public BigDecimal addAndGetPaidAmt(BigDecimal value) {
		paidAmt = addAndGet(paidAmt, value);
		return paidAmt;
	}
	
	
	/**
	 * Returns the sum without changing any field, and the caller stores it. A null value counts as
	 * zero, and a null original yields the value. Examples: null plus 5 gives 5, 5 plus null gives
	 * 5, and null plus null gives 0.
	 */
	public BigDecimal addAndGet(BigDecimal original, BigDecimal value) {
		if(value == null) {
			value = BigDecimal.ZERO;
		}
		if(original == null) {
			original = value;
			return value;
		}
		
		BigDecimal temp = original.add(value);					
		
		return temp;
	}

	public BigDecimal getFinAmt() {
		return finAmt;
	}

	public void setFinAmt(BigDecimal finAmt) {
		this.finAmt = finAmt;
	}

	public BigDecimal getBizAmt() {
		return bizAmt;
	}

	public void setBizAmt(BigDecimal bizAmt) {
		this.bizAmt = bizAmt;
	}

	public BigDecimal getPaidAmt() {
		return paidAmt;
	}

	public void setPaidAmt(BigDecimal paidAmt) {
		this.paidAmt = paidAmt;
	}
}
