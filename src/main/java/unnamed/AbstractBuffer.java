package unnamed;

public abstract class AbstractBuffer extends BufferConfig implements DirectBufferSupport
{
    /**
     * Request and response bodies use direct buffers; headers use indirect ones.
     */
    public AbstractBuffer()
    {
        requestBufferType=org.eclipse.jetty.io.b.a.DIRECT;
        requestHeaderType=org.eclipse.jetty.io.b.a.INDIRECT;
        responseBufferType=org.eclipse.jetty.io.b.a.DIRECT;
        responseHeaderType=org.eclipse.jetty.io.b.a.INDIRECT;
    }

    /**
     * Reports only the request buffer type; the response types are not consulted.
     */
    @Override
    public boolean isDirect()
    {
        return requestBufferType==org.eclipse.jetty.io.b.a.DIRECT;
    }
}
