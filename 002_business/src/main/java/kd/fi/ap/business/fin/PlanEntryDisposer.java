/*
 * Uses the inherited payable plan-entry disposer unchanged, adding no members.
 */
package kd.fi.ap.business.fin;

import kd.fi.arapcommon.service.fin.ApPlanEntryDisposer;

public class PlanEntryDisposer extends ApPlanEntryDisposer {
}
