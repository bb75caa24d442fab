/*
 * Example caller: prints one file with the print agent that MODE names, as a print server would.
 * Usage: java -cp "target/classes:target/dependency/*" example/PrintFile.java MODE PARAMS FILE
 * QUEUE [TRAY [FUSING]], with MODE acrobat, gsview or remote.
 */

import cl.solnoria.pps.print.AcrobatPrintAgent;
import cl.solnoria.pps.print.GSViewPrintAgent;
import cl.solnoria.pps.print.PrintAgent;
import cl.solnoria.pps.print.RemotePrintAgent;

import java.io.IOException;

public class PrintFile {

    /** Create the agent, describe it, print the file and show the code returned. */
    public static void main(String[] args) {
        // Fewer than four arguments leave the mode empty, so args[1] to args[3] are only read when
        // they exist.
        String mode = args.length >= 4 ? args[0] : "";
        PrintAgent agent = null;
        if (mode.equals("acrobat")) {
            agent = new AcrobatPrintAgent(args[1]);
        } else if (mode.equals("gsview")) {
            agent = new GSViewPrintAgent(args[1]);
        } else if (mode.equals("remote")) {
            agent = new RemotePrintAgent(args[1]);
        } else {
            System.out.println("Usage: PrintFile acrobat|gsview|remote PARAMS FILE QUEUE"
                    + " [TRAY [FUSING]]");
            // Code 2 means bad usage and code 1 an I/O failure. The exit never returns, so agent
            // is set past this point.
            System.exit(2);
        }
        System.out.println("name: " + agent.getName());
        System.out.println("parameters: " + agent.toString());
        try {
            // When TRAY or FUSING is left out, the agent gets null.
            int code = agent.print(args[2], args[3], args.length > 4 ? args[4] : null,
                    args.length > 5 ? args[5] : null);
            System.out.println("print returned " + code);
        } catch (IOException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

}
