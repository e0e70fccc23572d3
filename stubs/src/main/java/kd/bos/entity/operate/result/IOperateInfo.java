// Stand-in for the Cosmic platform: one message of an operation
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();

    String getTitle();

    String getLevel();
}
