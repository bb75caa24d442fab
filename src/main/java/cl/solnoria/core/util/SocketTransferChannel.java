package cl.solnoria.core.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Channel that exchanges serialized objects with a server over a socket.
 * 
 */

public class SocketTransferChannel {

    private String host;
    private int port;
    private int timeout;
    private Socket socket;
    private ObjectOutputStream out;
    private ObjectInputStream in;

    /** Create a channel to the given host and port; the timeout is in milliseconds, 0 for none. */
    public SocketTransferChannel(String host, int port, int timeout) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    /** Connect to the server. */
    public void open() throws IOException {
        socket = new Socket();
        // The same timeout bounds the connect and each later read. 0 means no limit for both.
        socket.connect(new InetSocketAddress(host, port), timeout);
        socket.setSoTimeout(timeout);
        out = new ObjectOutputStream(socket.getOutputStream());
        // The flush sends the stream header now, so the server can build its ObjectInputStream
        // before the first object arrives.
        out.flush();
    }

    /** Write one object to the server. */
    public void send(Object data) throws IOException {
        out.writeObject(data);
        out.flush();
    }

    /** Read one object from the server. */
    public Object receive() throws IOException {
        // Created on first use: the constructor waits for the server's stream header.
        if (in == null) {
            in = new ObjectInputStream(socket.getInputStream());
        }
        try {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            // Wrapped so callers only have to handle IOException.
            throw new IOException("Unknown object received: " + e.getMessage());
        }
    }

    /** Close the connection. */
    public void close() throws IOException {
        // Does nothing before open(). Closing the socket also closes both object streams.
        if (socket != null) {
            socket.close();
        }
    }

}
