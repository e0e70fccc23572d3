// Stand-in for the AR/AP common module: the DB routes of the apps (one database on the host)
package kd.fi.arapcommon.consts;

import kd.bos.db.DBRoute;

public final class DBRouteConst {
    public static final DBRoute AP = DBRoute.of("ap");
    public static final DBRoute AR = DBRoute.of("ar");
    public static final DBRoute BASEDATA = DBRoute.of("basedata");
    public static final DBRoute CAL = DBRoute.of("cal");

    private DBRouteConst() {
    }
}
