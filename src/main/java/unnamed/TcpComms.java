/*
 * Supplies StreamComms with a java.net.Socket. Open connects, hands the socket's streams to in and
 * out and the socket itself to channel, so reading, writing and Close then run through
 * StreamComms. The single timeout in seconds becomes milliseconds for the connect and for every
 * read.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/** An INetComms connection over a TCP socket; the timeout applies to connecting and to each read. */
public class TcpComms extends StreamComms {
    public Context context;
    public Socket socket;

    public TcpComms(Context context) {
        this.context = context;
    }

    @Override
    public boolean Open(String host, int port) throws IOException {
        // Drops any earlier connection first, so the object holds at most one live socket.
        Close();
        Socket s = new Socket();
        // Example: a timeout of 2.5 gives 2500 ms. The default of 0 means no limit on either the
        // connect or the reads.
        s.connect(new InetSocketAddress(host, port), (int) (timeout * 1000));
        s.setSoTimeout((int) (timeout * 1000));
        in = s.getInputStream();
        out = s.getOutputStream();
        socket = s;
        channel = s;
        return true;
    }


    @Override
    public boolean IsConnected() {
        Socket s = socket;
        // Close leaves socket set but closed, and isClosed() then makes this false.
        return s != null && s.isConnected() && !s.isClosed();
    }

    /** TCP needs a network: true while the device has a connected one. */
    @Override
    public boolean IsEnabled() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    @Override
    public void SetTimeout(float seconds) {
        super.SetTimeout(seconds);
        try {
            if (socket != null) {
                // Changes the read limit of an open socket at once; the connect limit is only read
                // by the next Open.
                socket.setSoTimeout((int) (seconds * 1000));
            }
        } catch (SocketException e) {
            throw new IllegalStateException(e);
        }
    }
}
