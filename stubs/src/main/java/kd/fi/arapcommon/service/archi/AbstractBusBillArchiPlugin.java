// Stand-in for the AR/AP common module: archiving of business bills; the subclass names the entity
package kd.fi.arapcommon.service.archi;

public abstract class AbstractBusBillArchiPlugin {

    public abstract String getEntityKey();
}
