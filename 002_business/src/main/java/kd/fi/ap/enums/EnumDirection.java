/*
 * Two link directions; getReverse returns DOWN only for exactly "UP", and UP for anything else,
 * "up" and null included.
 */
package kd.fi.ap.enums;

/**
 * 匹配链上的关联方向
 */
public enum EnumDirection {
    UP,
    DOWN;

    /** 反方向 */
    public static EnumDirection getReverse(String direction) {
        return UP.name().equals(direction) ? DOWN : UP;
    }
}
