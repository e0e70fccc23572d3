/*
 * Routes each kind of invoice-matching event to its own action class. Every constant builds a new
 * action object from the MatchActionParam it is given and calls match() on it. Callers pick a
 * constant and call action without naming the concrete class.
 */
package kd.fi.ap.business.invoicematch.helper;

import kd.fi.ap.business.invoicematch.match.ChooseRuleChangeAction;
import kd.fi.ap.business.invoicematch.match.DeleteMatchAction;
import kd.fi.ap.business.invoicematch.match.InvSelectChangeAction;
import kd.fi.ap.business.invoicematch.match.MatchRecChangeAction;
import kd.fi.ap.business.invoicematch.match.MatchTypeChangeAction;
import kd.fi.ap.business.invoicematch.match.ModifyMatchAction;
import kd.fi.ap.business.invoicematch.match.ViewModeAction;
import kd.fi.ap.vo.MatchActionParam;

public enum EnumMatchAction {

	CHOOSE_RULE_CHANGE() {
		public void action(MatchActionParam param) {
			new ChooseRuleChangeAction(param).match();
		}
	},
	DELETE_ENTRY() {
		public void action(MatchActionParam param) {
			new DeleteMatchAction(param).match();
		}
	},
	
	INV_SEL_CHANGE() {
		public void action(MatchActionParam param) {
			new InvSelectChangeAction(param).match();
		}
	},
	MODIFY_ENTRY() {
		@Override
		public void action(MatchActionParam param) {
			new ModifyMatchAction(param).match();
			
		}
	},
	MATCH_TYPE_CHANGE() {
		@Override
		public void action(MatchActionParam param) {
			new MatchTypeChangeAction(param).match();
		}
	},
	VIEW_MODE() {
		@Override
		public void action(MatchActionParam param) {
			new ViewModeAction(param).match();
		}
	},
	MATCH_REC_CHANGE() {
		@Override
		public void action(MatchActionParam param) {
			new MatchRecChangeAction(param).match();
		}
	}
	;
	/**
	 * No action object outlives a call, because each constant creates a fresh one every time. Any
	 * state an action needs must travel inside the param.
	 */
	public abstract void action(MatchActionParam param);
}
