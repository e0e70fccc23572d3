// Stand-in for the AR/AP common module: base of operation services; validate and process are hooks the subclass extends
package kd.fi.arapcommon.service;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractOpService implements IOpService {

    @Override
    public void validate(DynamicObject info) {
    }

    @Override
    public void process(DynamicObject info) {
    }
}
