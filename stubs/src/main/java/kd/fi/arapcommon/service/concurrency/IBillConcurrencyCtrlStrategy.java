// Stand-in for the AR/AP common module: a held concurrency control on bills, to be released
package kd.fi.arapcommon.service.concurrency;

public interface IBillConcurrencyCtrlStrategy {
    void releaseCtrl();
}
