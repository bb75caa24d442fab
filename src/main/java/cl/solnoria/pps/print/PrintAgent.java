package cl.solnoria.pps.print;

import cl.solnoria.core.util.DestroyableProcess;

import java.io.IOException;

/**
 * Compound object representing a print agent.
 * 
 */

public abstract class PrintAgent {

    /** Default timeout for this agent. */
    public static final long DEFAULT_TIMEOUT = 0L;

    private String[] args;
    private long timeout;
    private DestroyableProcess process;

    /** Create an instance with the given parameters and a default timeout. */
    public PrintAgent(String params) {
        this(params, DEFAULT_TIMEOUT);
    }

    /** Create an instance with the given parameters and timeout. */
    public PrintAgent(String params, long timeout) {
        // Parameters split on runs of spaces and tabs after trimming; an empty string yields one
        // empty argument.
        this.args = params.trim().split("[ \t]+");
        setTimeout(timeout);
    }

    /** Return the arguments. */
    public String[] getArgs() {
        return args;
    }

    /** Change the timeout. */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /** Return the timeout. */
    public long getTimeout() {
        return timeout;
    }

    /** Execute the given command and return its exit code. */
    public int execute(String command) throws IOException {
        process = new DestroyableProcess();
        // The timeout is in milliseconds; zero is the default value.
        return process.execute(command, timeout);
    }

    /** Shutdown the underlying process. */
    public void kill() {
        if (process != null) {
            process.kill();
            process = null;
        }
    }

    /** Return the parameters for this agent. */
    public String toString() {
        // A zero timeout is left out of the description.
        return (timeout == 0L ? "" : "timeout=" + timeout);
    }

    /** Return the logical name of this agent. */
    public abstract String getName();

    /** Print a page to the specified printer, tray and fusing. */
    public abstract int print(String filename, String printerQueue, String tray,
            String fusing) throws IOException;

}
