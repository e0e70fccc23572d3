// Stand-in for the AR/AP common module: a call to the invoice cloud that answers with JSON
package kd.fi.arapcommon.business.piaozone.kingdee.action;

public interface IAction {
    String execute();
}
