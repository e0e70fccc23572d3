// Stand-in for the Cosmic platform: kinds of runtime metadata (used in network-control group ids)
package kd.bos.entity;

public enum RuntimeMetaType {
    NetCtrlOperate
}
