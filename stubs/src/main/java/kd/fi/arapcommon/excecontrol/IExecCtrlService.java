// Stand-in for the AR/AP common module: a customised execution-control service, run by number through ExecCtrlHelper
package kd.fi.arapcommon.excecontrol;

public interface IExecCtrlService<T> {
    <R> R execute(Object... params);
}
