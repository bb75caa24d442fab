package cl.solnoria.pps.print;

import java.io.IOException;

/**
 * Class that adapts an agent that prints using the Acrobat application.
 * 
 */

public class AcrobatPrintAgent extends PrintAgent {

    private static final boolean developmentMode = Boolean
            .getBoolean("developmentMode");

    /** Create an instance with the given parameters. */
    public AcrobatPrintAgent(String params) {
        super(params);

        int timeout = 0;
        String[] args = getArgs();
        // Only the exact form "-t N" is recognised; any other parameters leave the timeout at
        // zero.
        if (args.length == 2 && args[0].equals("-t")) {
            try {
                timeout = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
            }
        }
        // The option is given in seconds and stored in milliseconds; a bad number keeps zero.
        setTimeout(timeout * 1000L);
    }

    /** Return the logical name of this agent. */
    public String getName() {
        return "acrobat";
    }

    /** Print a page to the specified printer, tray and fusing. */
    public int print(String filename, String printerQueue, String tray,
            String fusing) throws IOException {

        String command = "ACRORD32 /n /t " + quote(filename) + " "
                + quote(printerQueue);
        // Tray and fusing are appended only when present, and fusing follows tray by position.
        if (tray != null && !tray.equals("")) {
            command = command + " " + quote(tray);
        }
        if (fusing != null && !fusing.equals("")) {
            command = command + " " + quote(fusing);
        }
        if (developmentMode) {
            try {
                Thread.sleep(5000L);
            } catch (Exception ignore) {
            }
        }
        return execute(command);
    }

    /** Enclose a value in quotes as a single command line argument. */
    private static String quote(String value) {
        // Each quote is preceded by the run of backslashes before it doubled plus one, so the
        // receiving command line parser reads a literal quote; for example a\" becomes a\\\"
        // inside the quotes.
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
        // A trailing run of backslashes is doubled so the closing quote is not read as escaped.
        for (int j = 0; j < backslashes; j++) {
            sb.append('\\');
        }
        return sb.append('"').toString();
    }

}
