/*
 * Jetty Buffer type that also hands out a java.nio ByteBuffer through getBuffer.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface ByteBufferSource extends org.eclipse.jetty.io.Buffer {
	ByteBuffer getBuffer();
}
