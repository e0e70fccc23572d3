// Stand-in for the AR/AP common module: a validator run as an execution control (事中监控); it names the fields it reads
package kd.fi.arapcommon.excecontrol;

import java.util.Set;

import kd.bos.entity.validate.AbstractValidator;

public abstract class AbstractExecControlValidator extends AbstractValidator {

    /** the bill fields validate() reads, loaded by the operation beforehand */
    public abstract Set<String> preparePropertys();
}
