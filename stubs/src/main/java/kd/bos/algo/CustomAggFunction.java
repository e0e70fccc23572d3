// Stand-in for the Cosmic platform: a user aggregate for GroupbyDataSet.agg: start value, add each row's value, result
package kd.bos.algo;

public abstract class CustomAggFunction<T> {
    public abstract T newAggValue();

    public abstract T addValue(T aggValue, Object value);

    public abstract Object getResult(T aggValue);
}
