package cl.solnoria.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Command line process that can time out or be destroyed from another thread.
 * 
 */

public class DestroyableProcess {

    private Process process;
    private boolean killed = false;

    /** Run the command and return its exit code; the timeout is in milliseconds, 0 for none. */
    public int execute(String command, long timeout) throws IOException {
        Process p = Runtime.getRuntime().exec(command);
        // Both pipes are read before waiting. Otherwise a command that writes a lot blocks on a
        // full pipe and waitFor only ends at the timeout, or never.
        drain(p.getInputStream());
        drain(p.getErrorStream());
        // Shared with kill(): a kill before this point is seen through killed, and a later one
        // finds process set, so a kill is never lost.
        synchronized (this) {
            process = p;
            if (killed) {
                p.destroy();
            }
        }
        try {
            if (timeout > 0L && !p.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                p.destroy();
            }
            // Still waits after destroy() to return the exit code of the destroyed process. A
            // timeout of 0 or less waits without limit.
            return p.waitFor();
        } catch (InterruptedException e) {
            // The process is not left running when the waiting thread is interrupted.
            p.destroy();
            throw new IOException("Interrupted while running '" + command + "'");
        }
    }

    /** Destroy the process, now or as soon as it starts. */
    public synchronized void kill() {
        // The flag is never reset, so every later execute on this object destroys its process at
        // once.
        killed = true;
        if (process != null) {
            process.destroy();
        }
    }

    /** Read and discard a stream of the process in the background so its pipe never fills. */
    private static void drain(final InputStream in) {
        Thread thread = new Thread() {
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    while (in.read(buffer) != -1) {
                    }
                    in.close();
                } catch (IOException ignore) {
                }
            }
        };
        // Daemon threads, so a reader blocked on a live child does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

}
