package cl.solnoria.pps.print;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Reads the file where the stand-ins in stubs/ log the command lines they receive.
 * 
 */

class PrintLog {

    /** Return the last line logged by a stand-in. */
    static String lastLine() throws IOException {
        // PRINT_LOG must be set for the test run. Without it Paths.get throws.
        List<String> lines = Files.readAllLines(Paths.get(System.getenv("PRINT_LOG")));
        // An empty log throws IndexOutOfBoundsException.
        return lines.get(lines.size() - 1);
    }

}
