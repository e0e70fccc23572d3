// Stand-in for the Cosmic platform: base of data entities
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
