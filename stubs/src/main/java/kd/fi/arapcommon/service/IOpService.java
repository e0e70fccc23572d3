// Stand-in for the AR/AP common module: an operation service (fields it needs, validate, process)
package kd.fi.arapcommon.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IOpService {
    List<String> getSelector();

    void validate(DynamicObject info);

    void process(DynamicObject info);
}
