// Stand-in for the AR/AP common module: lifetime of a bean made by BeanFactory
package kd.fi.arapcommon.dev.beanfactory;

public enum Scope {
    /** a new instance on every getBean */
    Prototype
}
