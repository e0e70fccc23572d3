// Stand-in for the Cosmic platform: a logger (writes to stderr when -Dkd.log=true)
package kd.bos.logging;

public class Log {
    private static final boolean ON = Boolean.getBoolean("kd.log");
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, Object msg, Throwable t) {
        if (ON) {
            System.err.println(level + " " + name + " - " + msg);
            if (t != null) {
                t.printStackTrace();
            }
        }
    }

    public void info(String msg) {
        write("INFO", msg, null);
    }

    public void info(String msg, Object... args) {
        // The args are dropped and msg is printed as is, unlike SLF4J-style loggers, which fill
        // the {} placeholders from them.
        write("INFO", msg, null);
    }

    public void warn(String msg) {
        write("WARN", msg, null);
    }

    public void warn(String msg, Throwable t) {
        write("WARN", msg, t);
    }

    public void debug(String msg) {
        write("DEBUG", msg, null);
    }

    public void error(String msg) {
        write("ERROR", msg, null);
    }

    public void error(Throwable t) {
        write("ERROR", t.getMessage(), t);
    }

    public void error(String msg, Throwable t) {
        write("ERROR", msg, t);
    }

    public boolean isInfoEnabled() {
        return ON;
    }
}
