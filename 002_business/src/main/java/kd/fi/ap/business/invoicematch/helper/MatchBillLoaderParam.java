/*
 * Bundles the inputs for loading the bills of one chain link into a single fluent builder.
 * Instances come only from New or copy and are filled through chained setters. It holds the form
 * model and view, the match conditions, the link being loaded, the added and deleted row lists,
 * and, for a load tied to a neighbouring link, that sibling's loader, the direction and the
 * sibling ids.
 */
package kd.fi.ap.business.invoicematch.helper;

import java.util.List;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.fi.ap.business.invoicematch.IMatchBillLoader;
import kd.fi.ap.enums.EnumDirection;
import kd.fi.ap.vo.InvoiceMatchParam;
import kd.fi.ap.vo.MatchBillChain;
import kd.fi.ap.vo.MatchBillChain.MatchChain;

public class MatchBillLoaderParam {

	private AbstractFormDataModel model;
	private IFormView view;
	// 不同的匹配类型传入不同的匹配条件列表
	private InvoiceMatchParam matchParam;
	private Object[] entryPks;
	private MatchBillChain.MatchChain matchChain;
	private List<Integer> deleteRows;
	private List<Integer> addRows;

	private IMatchBillLoader siblingLoader;
	private EnumDirection direction;
	private List<Long> siblingIds;

	/**
	 * Private, so instances can be created only through New or copy.
	 */
	private MatchBillLoaderParam() {

	}

	public static MatchBillLoaderParam New() {
		return new MatchBillLoaderParam();
	}

	public AbstractFormDataModel getModel() {
		return model;
	}

	public MatchBillLoaderParam setModel(AbstractFormDataModel model) {
		this.model = model;
		return this;
	}

	public IMatchBillLoader getSiblingLoader() {
		return siblingLoader;
	}

	public MatchBillLoaderParam setSiblingLoader(IMatchBillLoader siblingLoader) {
		this.siblingLoader = siblingLoader;
		return this;
	}

	public Object[] getEntryPks() {
		return entryPks;
	}

	public MatchBillLoaderParam setEntryPks(Object[] entryPks) {
		this.entryPks = entryPks;
		return this;
	}

	public List<Integer> getDeleteRows() {
		return deleteRows;
	}

	public MatchBillLoaderParam setDeleteRows(List<Integer> deleteRows) {
		this.deleteRows = deleteRows;
		return this;
	}

	public List<Integer> getAddRows() {
		return addRows;
	}

	public MatchBillLoaderParam setAddRows(List<Integer> addRows) {
		this.addRows = addRows;
		return this;
	}

	public IFormView getView() {
		return view;
	}

	public MatchBillLoaderParam setView(IFormView view) {
		this.view = view;
		return this;
	}

	public InvoiceMatchParam getMatchParam() {
		return matchParam;
	}

	public MatchBillLoaderParam setMatchParam(InvoiceMatchParam matchParam) {
		this.matchParam = matchParam;
		return this;
	}

	public EnumDirection getDirection() {
		return direction;
	}

	public MatchBillLoaderParam setDirection(EnumDirection direction) {
		this.direction = direction;
		return this;
	}

	public MatchChain getMatchChain() {
		return matchChain;
	}

	public MatchBillLoaderParam setMatchChain(MatchChain matchChain) {
		this.matchChain = matchChain;
		return this;
	}

	/**
	 * Makes a shallow copy of just the view, model, match conditions and direction. The entry
	 * keys, chain link, row lists, sibling loader and sibling ids start as null and must be set
	 * again. The copy shares the same model and view objects as the original.
	 */
	public static MatchBillLoaderParam copy(MatchBillLoaderParam param) {
		MatchBillLoaderParam copyParam = New().setView(param.getView()).setModel(param.getModel())
				.setMatchParam(param.getMatchParam()).setDirection(param.getDirection());
		return copyParam;
	}

	public List<Long> getSiblingIds() {
		return siblingIds;
	}

	/**
	 * Returns void, unlike the other setters, so it cannot be used in a chained call.
	 */
	public void setSiblingIds(List<Long> siblingIds) {
		this.siblingIds = siblingIds;
	}
}
