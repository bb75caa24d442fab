/*
 * Stand-in for the remote print server that RemotePrintAgent talks to, which can't be had here.
 * It reads each job that RemotePrintAgent sends, saves the document as FOLDER/<jobId>.pdf and
 * prints it with the local agent that the job's mode names, which on this machine runs the
 * ACRORD32 or gsprint stand-in found on the PATH.
 * Usage: java -cp "target/classes:target/dependency/*" stubs/PrintServer.java [PORT [FOLDER]]
 */

import cl.solnoria.pps.print.AcrobatPrintAgent;
import cl.solnoria.pps.print.GSViewPrintAgent;
import cl.solnoria.pps.print.PrintAgent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

public class PrintServer {

    /** Listen on PORT (6755) until stopped and print each job received into FOLDER. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6755;
        String folder = args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir");
        ServerSocket server = new ServerSocket(port);
        System.out.println("Listening on port " + port + ", saving into " + folder);
        while (true) {
            Socket socket = server.accept();
            try {
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                out.writeObject(handle((byte[]) in.readObject(), folder));
                out.flush();
            } catch (Exception e) {
                System.out.println("Connection failed: " + e);
            } finally {
                socket.close();
            }
        }
    }

    /** Decode one job, print it and return the reply: {0}, or 1 and the error text. */
    private static byte[] handle(byte[] message, String folder) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        short jobId = in.readShort();
        String queue = field(in);
        String tray = field(in);
        String fusing = field(in);
        String mode = field(in);
        String params = field(in);
        InputStream document = in.readByte() == 1 ? new GZIPInputStream(in) : in;
        File file = new File(folder, jobId + ".pdf");
        Files.copy(document, file.toPath(), StandardCopyOption.REPLACE_EXISTING);

        PrintAgent agent = null;
        if (mode.equals("acrobat")) {
            agent = new AcrobatPrintAgent(params);
        } else if (mode.equals("gsview")) {
            agent = new GSViewPrintAgent(params);
        }
        String error = null;
        if (agent == null) {
            error = "Unknown print mode '" + mode + "'";
        } else {
            try {
                int code = agent.print(file.getPath(), queue, tray, fusing);
                if (code != 0) {
                    error = "Print failed with code " + code;
                }
            } catch (IOException e) {
                error = e.getMessage();
            }
        }
        System.out.println("job=" + jobId + " queue=" + queue + " tray=" + tray + " fusing="
                + fusing + " mode=" + mode + " params='" + params + "' result="
                + (error == null ? "0" : error));
        return error == null ? new byte[] {0} : ("\1" + error).getBytes();
    }

    /** Read a field preceded by its one byte length. */
    private static String field(DataInputStream in) throws IOException {
        byte[] value = new byte[in.readUnsignedByte()];
        in.readFully(value);
        return new String(value);
    }

}
