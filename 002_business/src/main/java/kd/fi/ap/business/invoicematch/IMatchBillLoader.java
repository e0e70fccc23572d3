/*
 * Contract for filling a match grid and opening its bill selection.
 */
package kd.fi.ap.business.invoicematch;

import kd.bos.form.plugin.IFormPlugin;

public interface IMatchBillLoader {

  void loadDatas();

  void showBillSelectView(IFormPlugin formPlugin);

}
