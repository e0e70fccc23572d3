/*
 * Base class for tolerance check services. Subclasses must supply display, and common does nothing
 * unless a subclass overrides it.
 */
package kd.fi.ap.business.tolerance;

/**
 * @Description 公共操作类
 */
public abstract class AbstractToleranceCheck implements IToleranceCheckService {
    @Override
    public abstract void display();

    @Override
    public void common() {

    }
}
