// Stand-in for the AR/AP common module: a group aggregate that keeps the one (first non-null) value of the field
package kd.fi.arapcommon.report;

import kd.bos.algo.CustomAggFunction;

public class SingleValAggFunction extends CustomAggFunction<Object[]> {
    @Override
    public Object[] newAggValue() {
        return new Object[1];
    }

    @Override
    public Object[] addValue(Object[] aggValue, Object value) {
        if (aggValue[0] == null) {
            aggValue[0] = value;
        }
        return aggValue;
    }

    @Override
    public Object getResult(Object[] aggValue) {
        return aggValue[0];
    }
}
