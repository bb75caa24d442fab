package cl.solnoria.pps.print;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tests of the timeout and kill of a print agent.
 * 
 */

public class PrintAgentTest {

    /** A command running past the timeout is destroyed. */
    @Test
    public void timeoutEndsALongCommand() throws Exception {
        long start = System.currentTimeMillis();
        // "-t 1" is a one-second timeout on a 30 s command. The destroyed command returns
        // non-zero, and 10 s leaves margin.
        assertNotEquals(0, new AcrobatPrintAgent("-t 1").execute("sleep 30"));
        assertTrue(System.currentTimeMillis() - start < 10000L);
    }

    /** Kill from another thread ends a command that has no timeout. */
    @Test
    public void killEndsACommandWithoutTimeout() throws Exception {
        // Empty parameters give no timeout, so only kill() can end the command.
        final PrintAgent agent = new AcrobatPrintAgent("");
        Thread thread = new Thread() {
            public void run() {
                try {
                    agent.execute("sleep 30");
                } catch (Exception ignore) {
                }
            }
        };
        thread.start();
        // Half a second lets the command start. The bounded join fails the test instead of hanging
        // for 30 s.
        Thread.sleep(500L);
        agent.kill();
        thread.join(10000L);
        assertFalse(thread.isAlive());
    }

}
