package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * An INetComms connection over a Bluetooth serial (RFCOMM, SPP) socket to the device whose address is
 * the host; the port is not used. Bluetooth sockets have no read timeout: reads wait for data.
 */
public class BluetoothComms extends StreamComms {
    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public Context context;
    public BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public BluetoothSocket socket;

    public BluetoothComms(Context context) {
        this.context = context;
    }

    @Override
    public boolean Open(String host, int port) throws IOException {
        Close();
        if (!IsEnabled()) {
            return false;
        }
        adapter.cancelDiscovery();
        BluetoothSocket s = adapter.getRemoteDevice(host).createRfcommSocketToServiceRecord(SERIAL_PORT);
        s.connect();
        in = s.getInputStream();
        out = s.getOutputStream();
        socket = s;
        channel = s;
        return true;
    }


    @Override
    public boolean IsConnected() {
        BluetoothSocket s = socket;
        return s != null && s.isConnected();
    }

    @Override
    public boolean IsEnabled() {
        return adapter != null && adapter.isEnabled();
    }
}
