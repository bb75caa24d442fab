package cl.solnoria.pps.print;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of AcrobatPrintAgent against the ACRORD32 stand-in.
 * 
 */

public class AcrobatPrintAgentTest {

    /** Folder for the documents printed. */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An existing document is printed with its queue, tray and fusing. */
    @Test
    public void printsThroughAcrobatWithTrayAndFusing() throws Exception {
        File doc = folder.newFile("doc.pdf");
        AcrobatPrintAgent agent = new AcrobatPrintAgent("-t 30");
        assertEquals(0, agent.print(doc.getPath(), "laser", "2", "duplex"));
        // The "-t 30" parameters do not appear in the command. Each argument after /n /t is
        // quoted.
        assertEquals("ACRORD32 /n /t \"" + doc.getPath() + "\" \"laser\" \"2\" \"duplex\"",
                PrintLog.lastLine());
    }

    /** A missing document returns the exit code of ACRORD32. */
    @Test
    public void missingDocumentReturnsTheCommandsCode() throws Exception {
        String missing = new File(folder.getRoot(), "missing.pdf").getPath();
        assertEquals(1, new AcrobatPrintAgent("").print(missing, "laser", null, ""));
        assertEquals("ACRORD32 /n /t \"" + missing + "\" \"laser\"", PrintLog.lastLine());
    }

    /** Backslashes before a quote and at the end of a value are escaped. */
    @Test
    public void escapesBackslashesBeforeAQuote() throws Exception {
        File doc = folder.newFile("doc.pdf");
        // The value is a\"b\ and must become "a\\\"b\\". The backslash before the quote and the
        // trailing one are doubled so the closing quote is not escaped.
        new AcrobatPrintAgent("").print(doc.getPath(), "a\\\"b\\", null, null);
        assertEquals("ACRORD32 /n /t \"" + doc.getPath() + "\" \"a\\\\\\\"b\\\\\"",
                PrintLog.lastLine());
    }

}
