/*
 * Sends a document to a remote print server over a socket and waits for its status reply. The
 * request is one byte frame: a two-byte job id taken from the file name, then the queue, tray,
 * fusing, local print mode and local parameters, each with a one-byte length prefix. After those
 * come a zip flag byte and the document bytes, optionally gzipped. The constructor fixes server,
 * port, timeout, compression and the local print settings. A server of "auto" is resolved from the
 * first printer queue printed to.
 */
package cl.solnoria.pps.print;

import cl.solnoria.core.util.FileUtils;
import cl.solnoria.core.util.SocketTransferChannel;
import cl.solnoria.core.util.ZipUtils;

import java.io.File;
import java.io.IOException;

/**
 * Class that adapts the communication to a remote print server.
 * 
 */

public class RemotePrintAgent extends PrintAgent {

    public static final int DEFAULT_PORT = 6755;
    public static final int MAX_PORT = 32768;

    private static final boolean developmentMode = Boolean
            .getBoolean("developmentMode");

    private String server = "auto";
    private int port = DEFAULT_PORT;
    private boolean zipped = false;
    private String localPrintMode = "acrobat";
    private String localPrintParams = "";

    /** Create an instance with the given parameters. */
    public RemotePrintAgent(String params) {
        super(params);

        int timeout = 0;
        String[] args = getArgs();
        for (int index = 0; index < args.length; index++) {
            // Each option consumes the following argument when one exists. Later occurrences of an
            // option override earlier ones.
            if (args[index].equals("-s") && index + 1 < args.length) {
                server = args[++index];
            } else if (args[index].equals("-p") && index + 1 < args.length) {
                try {
                    port = Integer.parseInt(args[++index]);
                } catch (NumberFormatException e) {
                }
                // Ports outside 1 to 32767 fall back to 6755; an unparsable value keeps the port it
                // had.
                if (port <= 0 || port >= MAX_PORT) {
                    port = DEFAULT_PORT;
                }
            } else if (args[index].equals("-t") && index + 1 < args.length) {
                try {
                    timeout = Integer.parseInt(args[++index]);
                } catch (NumberFormatException e) {
                }
                // The timeout is given in seconds and stored in milliseconds. Without "-t" it
                // stays at the default of 0 set by the superclass.
                setTimeout(timeout * 1000L);
            } else if (args[index].equals("-z")) {
                zipped = true;
            } else if (args[index].equals(":") && index + 1 < args.length) {
                localPrintMode = args[++index];
                // Everything after the mode is joined with single spaces into the local
                // parameters, so options placed after ":" are not parsed here. For example, "-s
                // host : gsview -x 0.9" gives mode "gsview" and params "-x 0.9".
                for (index++; index < args.length; index++) {
                    localPrintParams += args[index];
                    if (index + 1 < args.length) {
                        localPrintParams += " ";
                    }
                }
            }
        }
        // A local mode of "remote" is replaced with "acrobat" and a single-space parameter string.
        if (localPrintMode.equals("remote")) {
            localPrintMode = "acrobat";
            localPrintParams = " ";
        }
    }

    /** Resolve the server from the printer queue when it is set to "auto". */
    private void setServer(String printerQueue) {
        if (server.equals("auto")) {
            server = "127.0.0.1";
            // A UNC queue such as \\printsrv\queue yields the server "printsrv". Other queue
            // names, or an empty host part, fall back to 127.0.0.1. Because the field is
            // overwritten, later calls keep the first resolved server.
            if (printerQueue.startsWith("\\\\")) {
                int i = printerQueue.indexOf('\\', 2);
                if (i >= 3) {
                    server = printerQueue.substring(2, i);
                }
            }
        }
    }

    /** Return the parameters of this configuration. */
    public String toString() {
        return "server=" + server + " " + "port=" + port + " "
                + super.toString() + " " + "zipped=" + zipped + " " + ": "
                + localPrintMode + " " + localPrintParams;
    }

    /** Return the logical name of this agent. */
    public String getName() {
        return "remote";
    }

    /** Print a page to the specified printer, tray and fusing. */
    public int print(String filename, String printerQueue, String tray,
            String fusing) throws IOException {

        String base = new File(filename).getName();
        short jobId;
        try {
            // The job id is the file name without its last four characters and must fit in a
            // short. For example, "1234.pdf" gives 1234. A non-numeric or out-of-range name
            // returns -1 without contacting the server.
            jobId = Short.parseShort(base.substring(0, base.length() - 4));
        } catch (NumberFormatException e) {
            return -1;
        }
        setServer(printerQueue);
        if (tray == null) {
            tray = "";
        }
        if (fusing == null) {
            fusing = "";
        }
        if (developmentMode) {
            try {
                Thread.sleep(5000L);
            } catch (Exception ignore) {
            }
        }

        SocketTransferChannel stc = null;
        try {
            byte[] data = getData(filename);
            // The frame size is the sum of the two id bytes, five length bytes, the five string
            // lengths, one zip flag byte and the data. Job 1234 is written high byte first as
            // 0x04, 0xD2.
            byte[] buffer = new byte[2 + 1 + printerQueue.length() + 1
                    + tray.length() + 1 + fusing.length() + 1
                    + localPrintMode.length() + 1 + localPrintParams.length()
                    + 1 + data.length];
            int index = 0;
            buffer[index++] = (byte) (jobId >> 8);
            buffer[index++] = (byte) (jobId & 0xFF);
            buffer[index++] = (byte) printerQueue.length();
            System.arraycopy(printerQueue.getBytes(), 0, buffer, index,
                    printerQueue.length());
            index += printerQueue.length();
            buffer[index++] = (byte) tray.length();
            System.arraycopy(tray.getBytes(), 0, buffer, index, tray.length());
            index += tray.length();
            buffer[index++] = (byte) fusing.length();
            System.arraycopy(fusing.getBytes(), 0, buffer, index, fusing
                    .length());
            index += fusing.length();
            buffer[index++] = (byte) localPrintMode.length();
            System.arraycopy(localPrintMode.getBytes(), 0, buffer, index,
                    localPrintMode.length());
            index += localPrintMode.length();
            buffer[index++] = (byte) localPrintParams.length();
            System.arraycopy(localPrintParams.getBytes(), 0, buffer, index,
                    localPrintParams.length());
            index += localPrintParams.length();
            buffer[index++] = (byte) (zipped ? 1 : 0);
            System.arraycopy(data, 0, buffer, index, data.length);

            // The stored timeout in milliseconds is passed to the channel.
            stc = new SocketTransferChannel(server, port, (int) getTimeout());
            stc.open();
            stc.send(buffer);

            buffer = (byte[]) stc.receive();
            // A first reply byte of 0x00 means success. Otherwise the remaining bytes are the
            // server's error text, which is rethrown as an IOException.
            if (buffer[0] != 0x00) {
                String errMsg = new String(buffer, 1, buffer.length - 1);
                throw new IOException("File transfer failed. [" + errMsg + "]");
            }
        } finally {
            if (stc != null) {
                try {
                    stc.close();
                } catch (IOException ignore) {
                }
            }
        }
        return 0;
    }

    private byte[] getData(String filename) throws IOException {
        byte[] data = null;
        try {
            data = FileUtils.loadFile(filename);
            // Compression follows the "-z" option. Any IOException from loading or compressing is
            // replaced by one that names the file.
            if (zipped) {
                data = ZipUtils.gzip(data);
            }
        } catch (IOException failed) {
            throw new IOException("Cannot read document '" + filename + "'");
        }
        return data;
    }

}
