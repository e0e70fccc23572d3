/*
 * Hands out the close and anti-close services for initialization, creating a new instance on each
 * call so callers share no service state.
 */
package kd.fi.ap.business.service.factory;

import kd.bos.exception.KDException;
import kd.fi.ap.business.service.impl.InitAntiCloseImpl;
import kd.fi.ap.business.service.impl.InitCloseImpl;
import kd.fi.arapcommon.service.IOpService;

/**
 * 档案初始化服务工厂
 *
 */
public class InitFactory {

    public static IOpService getCloseService() throws KDException {
        return new InitCloseImpl();
    }

    public static IOpService getAntiCloseService() throws KDException {
        return new InitAntiCloseImpl();
    }

}
