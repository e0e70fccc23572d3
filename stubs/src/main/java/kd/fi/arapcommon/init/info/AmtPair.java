// Stand-in for the AR/AP common module: base of the amounts an init entry carries (the subclass holds them)
package kd.fi.arapcommon.init.info;

import java.io.Serializable;

public class AmtPair implements Serializable {
    private static final long serialVersionUID = 1L;
}
