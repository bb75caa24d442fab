package cl.solnoria.pps.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of RemotePrintAgent against a server inside the test.
 * 
 */

public class RemotePrintAgentTest {

    /** Folder for the documents sent. */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerSocket server;
    private Thread thread;
    private byte[] received;

    /** Listen on a free port that the agent accepts, below RemotePrintAgent.MAX_PORT. */
    @Before
    public void listen() throws IOException {
        // Tries ports upward from 20000 until one binds. A busy port throws and is skipped.
        for (int port = 20000; server == null; port++) {
            try {
                server = new ServerSocket(port);
            } catch (IOException busy) {
            }
        }
    }

    /** Close the server and wait for its thread. */
    @After
    public void stop() throws Exception {
        // Closing the socket ends an accept() still waiting in the reply thread. Its exception is
        // swallowed.
        server.close();
        if (thread != null) {
            thread.join(5000L);
        }
    }

    /** Answer one connection with the given reply, keeping the message received. */
    private void reply(final byte[] reply) {
        thread = new Thread() {
            public void run() {
                try {
                    Socket socket = server.accept();
                    // The request is read before the reply stream is built. The agent builds its
                    // input stream only when it receives.
                    ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                    // The whole job arrives as one serialized byte array.
                    received = (byte[]) in.readObject();
                    ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                    out.writeObject(reply);
                    out.flush();
                    socket.close();
                } catch (Exception ignore) {
                }
            }
        };
        thread.start();
    }

    /** Read a field preceded by its one byte length. */
    private static String field(DataInputStream in) throws IOException {
        // One unsigned length byte limits a field to 255 bytes.
        byte[] value = new byte[in.readUnsignedByte()];
        in.readFully(value);
        return new String(value);
    }

    /** The job is sent in the message layout and a zero reply returns 0. */
    @Test
    public void sendsTheJobToTheServer() throws Exception {
        // The file name 1234 becomes the job id, read back as a 16-bit short.
        File doc = folder.newFile("1234.pdf");
        byte[] content = "%PDF-1.4 document".getBytes();
        Files.write(doc.toPath(), content);
        reply(new byte[] {0});
        // -z compresses the content. After ":" come the mode and its parameters, each sent as a
        // field.
        RemotePrintAgent agent = new RemotePrintAgent("-s localhost -p " + server.getLocalPort()
                + " -z : gsview -x 0.5");
        assertEquals(0, agent.print(doc.getPath(), "laser", "2", "duplex"));
        // The join makes received visible to this thread.
        thread.join(5000L);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(received));
        assertEquals(1234, in.readShort());
        assertEquals("laser", field(in));
        assertEquals("2", field(in));
        assertEquals("duplex", field(in));
        assertEquals("gsview", field(in));
        assertEquals("-x 0.5", field(in));
        // 1 marks that the rest of the message is a gzip stream of the file.
        assertEquals(1, in.readByte());
        InputStream unzipped = new GZIPInputStream(in);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int c = unzipped.read(); c != -1; c = unzipped.read()) {
            data.write(c);
        }
        assertArrayEquals(content, data.toByteArray());
    }

    /** A reply that does not start with zero carries the error text. */
    @Test
    public void serverErrorIsReported() throws Exception {
        File doc = folder.newFile("7.pdf");
        // A first byte of 1 is followed by the error text, which the agent puts in brackets.
        reply(new byte[] {1, 'j', 'a', 'm'});
        try {
            new RemotePrintAgent("-s localhost -p " + server.getLocalPort()).print(
                    doc.getPath(), "laser", null, null);
            fail();
        } catch (IOException e) {
            assertEquals("File transfer failed. [jam]", e.getMessage());
        }
    }

    /** A document whose name is not a number is refused with -1. */
    @Test
    public void fileNameThatIsNotANumberIsRefused() throws Exception {
        File doc = folder.newFile("report.pdf");
        // No reply thread is started. A name that is not a number gives -1.
        assertEquals(-1, new RemotePrintAgent("").print(doc.getPath(), "laser", null, null));
    }

    /** Without -s the server is taken from a queue like \\host\printer. */
    @Test
    public void serverIsTakenFromTheQueue() throws Exception {
        File doc = folder.newFile("8.pdf");
        reply(new byte[] {0});
        RemotePrintAgent agent = new RemotePrintAgent("-p " + server.getLocalPort());
        // The Java literal is \\localhost\laser. The host is the part between the leading
        // backslashes and the next one.
        assertEquals(0, agent.print(doc.getPath(), "\\\\localhost\\laser", null, null));
        assertTrue(agent.toString().startsWith("server=localhost "));
    }

    /** A port out of range falls back to 6755 and mode remote to acrobat. */
    @Test
    public void portOutOfRangeAndRemoteModeFallBack() {
        // Without -s the server shows as auto. 40000 is out of range, so the port falls back to
        // 6755.
        String description = new RemotePrintAgent("-p 40000 : remote").toString();
        assertTrue(description.startsWith("server=auto port=6755 "));
        assertTrue(description.endsWith(": acrobat  "));
    }

}
