// Stand-in for the AR/AP common module: init amounts per assistant (supplier, customer, user) and currency
package kd.fi.arapcommon.init;

import java.util.List;

import kd.fi.arapcommon.init.info.InitEntryInfo;

public interface IInitAsstactDetail {
    List<InitEntryInfo> getAsstDetail();
}
