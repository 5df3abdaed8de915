/*
 * Presets an NIO connector's buffer types: direct buffers for request and response bodies,
 * indirect buffers for headers.
 */
package unnamed;

public abstract class AbstractBuffer extends BufferConfig implements org.eclipse.jetty.server.nio.NIOConnector
{
    public AbstractBuffer()
    {
        requestBufferType=org.eclipse.jetty.io.Buffers.Type.DIRECT;
        requestHeaderType=org.eclipse.jetty.io.Buffers.Type.INDIRECT;
        responseBufferType=org.eclipse.jetty.io.Buffers.Type.DIRECT;
        responseHeaderType=org.eclipse.jetty.io.Buffers.Type.INDIRECT;
    }

    @Override
    public boolean getUseDirectBuffers()
    {
        // Only the request body type is checked; the response types are not consulted.
        return requestBufferType==org.eclipse.jetty.io.Buffers.Type.DIRECT;
    }
}
