/*
 * Prepares a PDF for gsprint and prints it. The first page is copied into a scaled temporary
 * ".PRN" file next to the source. The gsprint command is then run on that copy through the
 * inherited execute, and the copy is deleted afterwards. Scaling factors and the timeout are read
 * from the agent parameters once, in the constructor, and reused for every print call.
 */
package cl.solnoria.pps.print;

import cl.solnoria.core.util.FileUtils;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class that adapts an agent that prints using the Ghostscript console and the
 * "gsprint" utility.
 * 
 */

public class GSViewPrintAgent extends PrintAgent {

    private static final boolean developmentMode = Boolean
            .getBoolean("developmentMode");

    public static final float DEFAULT_X = 0.99f;
    public static final float DEFAULT_Y = 0.98750f;

    private float x;
    private float y;

    /** Create an instance with the given parameters. */
    public GSViewPrintAgent(String params) {
        super(params);

        int timeout = 0;
        // Options may come in any order, and each one consumes the next argument. An option with
        // no following value is ignored. A value that fails to parse keeps the default; for
        // example, "-x abc -t 30" keeps x at 0.99 and sets a 30000 ms timeout.
        float x = DEFAULT_X;
        float y = DEFAULT_Y;
        String[] args = getArgs();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-x") && i + 1 < args.length) {
                try {
                    x = Float.parseFloat(args[++i]);
                } catch (NumberFormatException e) {
                }
            } else if (args[i].equals("-y") && i + 1 < args.length) {
                try {
                    y = Float.parseFloat(args[++i]);
                } catch (NumberFormatException e) {
                }
            } else if (args[i].equals("-t") && i + 1 < args.length) {
                try {
                    timeout = Integer.parseInt(args[++i]);
                } catch (NumberFormatException e) {
                }
            }
        }
        setTimeout(timeout * 1000L);
        this.x = x;
        this.y = y;
    }

    /** Return the parameters of this configuration. */
    public String toString() {
        // The scaling factors come before the timeout text of the superclass, which is empty when
        // the timeout is zero.
        return "x=" + x + " " + "y=" + y + " " + super.toString();
    }

    /** Return the logical name of this agent. */
    public String getName() {
        return "gsview";
    }

    /** Print a page to the specified printer, tray and fusing. */
    public int print(String filename, String printerQueue, String tray,
            String fusing) throws IOException {

        File file = new File(filename);
        String base = file.getName();
        // The last four characters of the name are dropped as the extension. For example,
        // "/spool/0042.pdf" gives the base "0042" and the temporary file "/spool/0042.PRN".
        base = base.substring(0, base.length() - 4);
        String tempfile = file.getParent() + "/" + base + ".PRN";

        PdfReader reader = null;
        Document doc = null;
        PdfWriter wri = null;
        boolean errored = false;
        try {
            reader = new PdfReader(filename);
            doc = new Document(reader.getPageSize(1));
            wri = PdfWriter.getInstance(doc, new FileOutputStream(tempfile));
            doc.open();
            PdfImportedPage page = wri.getImportedPage(reader, 1);
            // The template transform is (x, 0, 0, y, 0, 0), so only the first page is scaled by x
            // horizontally and y vertically, anchored at the origin with no shift. Any later pages
            // are not copied.
            wri.getDirectContent().addTemplate(page, x, 0, 0, y, 0, 0);
        } catch (DocumentException de) {
            errored = true;
            throw new IOException("Cannot adjust PDF document.");
        } finally {
            if (doc != null) {
                doc.close();
            }
            if (wri != null) {
                wri.close();
            }
            if (reader != null) {
                reader.close();
            }
            // The partially written temporary file is removed only when iText rejected the
            // document. The IOException above still propagates.
            if (errored) {
                try {
                    FileUtils.deleteFile(tempfile);
                } catch (IOException ignore) {
                }
            }
        }

        String command = "gsprint -quiet -portrait  -printer "
                + quote(printerQueue) + " " + quote(tempfile);
        if (developmentMode) {
            try {
                Thread.sleep(5000L);
            } catch (Exception ignore) {
            }
        }
        int result = 0;
        try {
            // The temporary file is deleted in the finally block, so it is removed whether gsprint
            // succeeds, fails or times out.
            result = execute(command);
        } finally {
            try {
                FileUtils.deleteFile(tempfile);
            } catch (IOException ignore) {
            }
        }
        return result;
    }

    /** Enclose a value in quotes as a single command line argument. */
    private static String quote(String value) {
        // Builds a single quoted argument with the quoting rules for Windows command lines. A
        // literal quote gets the run of backslashes before it doubled, plus one more backslash.
        // Trailing backslashes are doubled so they cannot escape the closing quote. For example,
        // a\"b becomes "a\\\"b" and C:\dir\ becomes "C:\dir\\".
        StringBuffer sb = new StringBuffer("\"");
        int backslashes = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"') {
                for (int j = 0; j <= backslashes; j++) {
                    sb.append('\\');
                }
            }
            backslashes = (c == '\\') ? backslashes + 1 : 0;
            sb.append(c);
        }
        for (int j = 0; j < backslashes; j++) {
            sb.append('\\');
        }
        return sb.append('"').toString();
    }

}
