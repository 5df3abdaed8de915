package com.lanrino.ioioscript;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A camera streaming to the app: sends a JPEG frame (left half red, right half blue) to UDP port
 * -Dvideo.port (18093) on 127.0.0.1 as startVideoStream reads it: packets of a little-endian header
 * (packet index, packet count, 16 bits each, then 4 bytes of frame number) and up to 200 bytes of JPEG.
 */
public class VideoHost implements ScriptHost.Action {
    @Override
    public void act(ScriptHost host) throws Exception {
        send(Integer.parseInt(System.getProperty("video.port", "18093")));
        host.run(1000);
    }

    public static void send(int port) throws Exception {
        Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.RED);
        canvas.clipRect(80, 0, 160, 120);
        canvas.drawColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] data = jpeg.toByteArray();
        int size = 200;
        int count = (data.length + size - 1) / size;
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int n = 0; n < count; n++) {
                int length = Math.min(size, data.length - n * size);
                byte[] packet = new byte[8 + length];
                packet[0] = (byte) n;
                packet[1] = (byte) (n >> 8);
                packet[2] = (byte) count;
                packet[3] = (byte) (count >> 8);
                System.arraycopy(data, n * size, packet, 8, length);
                socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), port));
                Thread.sleep(2);
            }
        }
    }
}
