package cl.solnoria.pps.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of GSViewPrintAgent against the gsprint stand-in.
 * 
 */

public class GSViewPrintAgentTest {

    /** Folder for the documents printed. */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Page one is printed from a .PRN copy that is removed afterwards. */
    @Test
    public void printsAScaledCopyAndRemovesIt() throws Exception {
        // A real one-page PDF, since the agent converts the document before printing.
        File pdf = folder.newFile("doc.pdf");
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(pdf));
        doc.open();
        doc.add(new Paragraph("page one"));
        doc.close();

        // The copy sits next to the source, with the same base name and .PRN in place of .pdf.
        File prn = new File(folder.getRoot(), "doc.PRN");
        assertEquals(0, new GSViewPrintAgent("").print(pdf.getPath(), "laser", null, null));
        // gsprint is given the .PRN copy, not the PDF.
        assertEquals("gsprint -quiet -portrait -printer \"laser\" \"" + prn.getPath() + "\"",
                PrintLog.lastLine());
        // The copy is removed once printing ends.
        assertFalse(prn.exists());
    }

    /** A document that is not a PDF fails and leaves no .PRN copy. */
    @Test
    public void documentThatIsNotAPdfFailsAndLeavesNoCopy() throws Exception {
        File notPdf = folder.newFile("notes.pdf");
        // A .pdf name with plain text inside. Conversion must throw IOException and clean up.
        Files.write(notPdf.toPath(), "plain text".getBytes());
        try {
            new GSViewPrintAgent("").print(notPdf.getPath(), "laser", null, null);
            fail();
        } catch (IOException expected) {
        }
        assertFalse(new File(folder.getRoot(), "notes.PRN").exists());
    }

    /** The scale and timeout options are read in any order. */
    @Test
    public void optionsAreReadInAnyOrder() {
        // -t is in seconds and shown in milliseconds, so 3 gives 3000. The output order is fixed
        // whatever the input order.
        assertEquals("x=0.5 y=0.75 timeout=3000",
                new GSViewPrintAgent("-y 0.75 -t 3 -x 0.5").toString());
    }

}
