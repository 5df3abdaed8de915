package com.lanrino.ioioscript;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import unnamed.BluetoothComms;
import unnamed.EventTarget;
import unnamed.SocketTransport;

import static org.robolectric.Shadows.shadowOf;

/**
 * A Bluetooth serial device: turns the adapter on, lets the script connect (within a second), prints what
 * the app sent it and answers with a framed "hello from bt" (4-byte little-endian length first).
 */
public class BluetoothHost implements ScriptHost.Action {
    @Override
    public void act(ScriptHost host) throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.run(1000);
        for (EventTarget target : ChromeClient.objects.values()) {
            if (target.view instanceof SocketTransport
                    && ((SocketTransport) target.view).connection instanceof BluetoothComms) {
                BluetoothSocket socket = ((BluetoothComms) ((SocketTransport) target.view).connection).socket;
                InputStream sent = shadowOf(socket).getOutputStreamSink();
                byte[] data = new byte[sent.available()];
                sent.read(data);
                System.out.println("device got " + new String(data, StandardCharsets.ISO_8859_1));
                byte[] reply = "hello from bt".getBytes(StandardCharsets.UTF_8);
                OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
                feeder.write(new byte[] {(byte) reply.length, 0, 0, 0});
                feeder.write(reply);
                feeder.flush();
            }
        }
    }
}
