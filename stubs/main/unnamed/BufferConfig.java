// Stand-in for the buffer-type settings of Jetty 7's AbstractConnector (HttpBuffers); Jetty 8 keeps them private.
package unnamed;

import org.eclipse.jetty.io.Buffers;

/** The buffer types a connector uses for request and response bodies and headers. */
public abstract class BufferConfig {
    public Buffers.Type requestBufferType;
    public Buffers.Type requestHeaderType;
    public Buffers.Type responseBufferType;
    public Buffers.Type responseHeaderType;
}
