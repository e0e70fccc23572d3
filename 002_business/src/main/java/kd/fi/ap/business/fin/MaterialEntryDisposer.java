/*
 * Uses the inherited payable material-entry disposer unchanged, adding no members.
 */
package kd.fi.ap.business.fin;

import kd.fi.arapcommon.service.fin.ApMaterialEntryDisposer;

public class MaterialEntryDisposer extends ApMaterialEntryDisposer {
}
