// Stand-in for the Cosmic platform: a tracing span (no tracing here)
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
