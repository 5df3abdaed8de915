/*
 * Exposes a TCP connection to scripts through TcpComms. connect opens it on a new thread and
 * reports the outcome through the connect callback, then keeps that thread reading and forwards
 * each chunk to the receive callback as a quoted JSON string. send, isConnected and close act on
 * the same TcpComms from the caller's thread, so the reader and the script share one connection.
 * Both callback names are read when each event fires, so set them before connect to see its
 * result.
 */
package unnamed;

import android.content.Context;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A script's TCP socket: connects in the background, tells the connect callback whether it worked, then
 * passes what arrives, as UTF-8 text, to the receive callback until the connection ends.
 */
public class SocketIF implements IBase {
    public Context context;
    public IEvent events;
    public String id;
    public String connectCallback;
    public String receiveCallback;
    public final TcpComms comms;

    public SocketIF(Context context, IEvent events) {
        this.context = context;
        this.events = events;
        comms = new TcpComms(context);
    }

    @Override
    public void SetId(String id) {
        this.id = id;
    }

    public void setOnConnect(String callback) {
        connectCallback = callback;
    }

    public void setOnReceive(String callback) {
        receiveCallback = callback;
    }

    public void connect(final String host, final int port) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connected;
                InputStream in = null;
                try {
                    // Open either returns or throws, so on failure the error is reported first and
                    // the connect callback then receives false.
                    connected = comms.Open(host, port);
                    in = comms.in;
                } catch (IOException e) {
                    connected = false;
                    events.OnError("Socket connect failed: " + e);
                }
                if (connectCallback != null) {
                    events.OnControlEvent(id, connectCallback, String.valueOf(connected), 0);
                }
                byte[] buffer = new byte[65536];
                try {
                    // The loop stops at end of stream (-1). Because connected guards the read, in
                    // is never touched when connecting failed. Each read of up to 65536 bytes is
                    // decoded on its own.
                    for (int n; connected && (n = in.read(buffer)) >= 0; ) {
                        if (receiveCallback != null) {
                            String text = new String(buffer, 0, n, StandardCharsets.UTF_8);
                            events.OnControlEvent(id, receiveCallback, JSONObject.quote(text), 0);
                        }
                    }
                } catch (IOException e) {
                    // A close() from another thread makes the blocked read throw, and once the
                    // socket is closed no error is reported; a read timeout on a still-open socket
                    // is reported.
                    if (comms.IsConnected()) {
                        events.OnError("Socket receive failed: " + e);
                    }
                }
            }
        }).start();
    }

    /**
     * Write failures come back as an IllegalStateException from StreamComms.Send, not as an
     * IOException.
     */
    public void send(String text) {
        comms.Send(text.getBytes(StandardCharsets.UTF_8), true);
    }

    public boolean isConnected() {
        return comms.IsConnected();
    }

    public void close() throws IOException {
        comms.Close();
    }
}
