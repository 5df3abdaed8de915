// Stand-in for Jetty's HttpOutput (its writer state is package-private in jetty-server 8).
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.eclipse.jetty.http.AbstractGenerator;
import org.eclipse.jetty.util.ByteArrayOutputStream2;

/** A response's byte output with the state its character writer keeps: bytes go to the given stream. */
public class ResponseOutput extends OutputStream {
    public final OutputStream out;
    public ByteArrayOutputStream2 buffer;
    public Writer converter;
    public String characterEncoding;
    public char[] chars;
    public AbstractGenerator generator;

    public ResponseOutput(OutputStream out, AbstractGenerator generator) {
        this.out = out;
        this.generator = generator;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    /** Closes the stream; a failure to close is not reported, as the writer's close declares none. */
    @Override
    public void close() {
        try {
            out.close();
        } catch (IOException e) {
            // already closed by the peer
        }
    }
}
