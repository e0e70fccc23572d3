// Stand-in for the AR/AP common module: base of the AR/AP bill operation plug-ins
package kd.fi.arapcommon.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class ArapBaseOp extends AbstractOperationServicePlugIn {
}
