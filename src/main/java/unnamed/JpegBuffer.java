package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * A reusable byte buffer for JPEG-compressing camera frames, giving direct access to its array.
 */
public class JpegBuffer extends ByteArrayOutputStream {

    /** The internal array, not a copy: only the first getCount() bytes are valid. */
    public byte[] getBuffer() {
        return buf;
    }

    public int getCount() {
        return count;
    }
}
