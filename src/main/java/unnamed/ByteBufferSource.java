package unnamed;

import java.nio.ByteBuffer;

public interface ByteBufferSource extends BaseSource {
	ByteBuffer getBuffer();
}
