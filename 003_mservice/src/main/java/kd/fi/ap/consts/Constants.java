/*
 * Holds shared values; ZERO refers to BigDecimal.ZERO, and the private constructor prevents
 * instances.
 */
package kd.fi.ap.consts;

import java.math.BigDecimal;

/**
 * 应付常量
 */
public class Constants {
    public static final BigDecimal ZERO = BigDecimal.ZERO;

    private Constants() {
    }
}
