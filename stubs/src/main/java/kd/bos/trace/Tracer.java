// Stand-in for the Cosmic platform: opens tracing spans (no tracing here)
package kd.bos.trace;

public final class Tracer {
    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
