package com.lanrino.ioioscript;

import java.io.IOException;

/** A byte-stream connection (TCP or Bluetooth) that a SocketTransport sends and receives over. */
public interface INetComms {
    boolean Open(String host, int port) throws IOException;

    void Close() throws IOException;

    boolean IsConnected();

    boolean IsEnabled();

    /** Read timeout in seconds; 0 waits for ever. */
    void SetTimeout(float seconds);

    float GetTimeout();

    /** Blocks until count bytes have arrived; returns count. */
    int Receive(byte[] buffer, int count) throws IOException;

    /** Returns the bytes that have already arrived (0 if none yet), or -1 at the end of the stream. */
    int Receive(byte[] buffer) throws IOException;

    /** Sends the bytes; a failure is thrown unchecked. */
    void Send(byte[] data, boolean flush);
}
