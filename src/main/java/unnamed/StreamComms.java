/*
 * Implements the byte-level side of INetComms on the streams that a subclass puts into in, out and
 * channel. It covers exact-length reads, reads of whatever is ready, writes with optional flush,
 * and a close that releases the streams and then the socket. The subclass supplies opening the
 * connection and IsConnected.
 */
package unnamed;

import com.lanrino.ioioscript.INetComms;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reading and writing of an INetComms connection over the input and output streams of its socket. */
public abstract class StreamComms implements INetComms {
    public InputStream in;
    public OutputStream out;
    public float timeout;
    /** The connection's socket: closed after its streams. */
    public Closeable channel;

    @Override
    public void SetTimeout(float seconds) {
        timeout = seconds;
    }

    @Override
    public float GetTimeout() {
        return timeout;
    }

    @Override
    public int Receive(byte[] buffer, int count) throws IOException {
        // Blocks until exactly count bytes are in buffer, reading in as many pieces as the stream
        // delivers; if the stream ends first, it throws EOFException. A count of 0 returns at
        // once.
        for (int got = 0; got < count; ) {
            int n = in.read(buffer, got, count - got);
            if (n < 0) {
                throw new EOFException("Connection closed");
            }
            got += n;
        }
        return count;
    }

    @Override
    public int Receive(byte[] buffer) throws IOException {
        // Takes only the bytes that available() reports, capped at the buffer size. With none
        // ready it returns 0 while the link is up and -1 once it is down.
        int available = in.available();
        if (available > 0) {
            return in.read(buffer, 0, Math.min(available, buffer.length));
        }
        return IsConnected() ? 0 : -1;
    }

    @Override
    public void Send(byte[] data, boolean flush) {
        try {
            out.write(data);
            if (flush) {
                out.flush();
            }
        } catch (IOException e) {
            // Wraps the IOException, with the original as its cause, in an unchecked exception, so
            // callers of Send need no throws clause.
            throw new IllegalStateException("Send failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void Close() throws IOException {
        InputStream input = in;
        OutputStream output = out;
        in = null;
        out = null;
        if (input != null) {
            input.close();
        }
        if (output != null) {
            output.close();
        }
        Closeable socket = channel;
        channel = null;
        if (socket != null) {
            socket.close();
        }
    }
}
