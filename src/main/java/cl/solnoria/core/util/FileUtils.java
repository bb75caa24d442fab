package cl.solnoria.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Helpers to read and remove whole files.
 * 
 */

public class FileUtils {

    /** Return the whole content of the given file. */
    public static byte[] loadFile(String filename) throws IOException {
        // The whole file is held in memory at once.
        return Files.readAllBytes(new File(filename).toPath());
    }

    /** Delete the given file, failing when it cannot be deleted. */
    public static void deleteFile(String filename) throws IOException {
        // delete() also returns false when the file does not exist, so a missing file throws too.
        if (!new File(filename).delete()) {
            throw new IOException("Cannot delete file '" + filename + "'");
        }
    }

}
