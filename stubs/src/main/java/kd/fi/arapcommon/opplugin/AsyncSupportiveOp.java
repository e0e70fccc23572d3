// Stand-in for the AR/AP common module: base of operations whose follow-up work may run asynchronously per bill
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AsyncSupportiveOp extends ArapBaseOp {

    /** the follow-up work for one bill, with the custom parameters of the asynchronous request */
    protected abstract void asyncExecute(DynamicObject bill, String customParams);
}
