package cl.solnoria.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Helpers to compress data.
 * 
 */

public class ZipUtils {

    /** Return the given data compressed in gzip format. */
    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(data);
        // close() writes the gzip trailer. Taking the bytes before it would give a truncated
        // stream.
        out.close();
        return bytes.toByteArray();
    }

}
