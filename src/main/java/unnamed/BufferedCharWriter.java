/*
 * Encodes characters into the byte buffer held by a ResponseOutput and hands each filled buffer
 * back to that same object, so text reaches the response in pieces of at most MAX_OUTPUT_CHARS
 * characters. setCharacterEncoding picks one of three encoding paths and creates the shared buffer
 * when it is absent, so it has to run before the first write. Both write overloads end in the
 * char-array write. That method resets the buffer, encodes one chunk, calls writeTo and then
 * advances by the number of characters the chunk consumed. The pending surrogate, the lazily built
 * converter and the scratch char array are kept between calls.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.eclipse.jetty.http.AbstractGenerator;
import org.eclipse.jetty.util.ByteArrayOutputStream2;

/**
 * Writer that encodes characters straight into the byte buffer of a
 * ResponseOutput, in chunks of at most 512 characters. ISO-8859-1 and
 * UTF-8 are encoded inline; any other charset goes through an
 * OutputStreamWriter on the same buffer.
 */
public class BufferedCharWriter extends Writer {

    /**
     * Largest number of characters encoded per chunk.
     */
    public static final int MAX_OUTPUT_CHARS = 512;

    /**
     * 0 = other charset (OutputStreamWriter), 1 = ISO-8859-1, 2 = UTF-8.
     */
    public int encodingMode;

    /**
     * Shared output state. It supplies the byte buffer, the scratch char array, the cached
     * converter and the charset name, and it also receives the encoded bytes.
     */
    public final ResponseOutput state;

    /**
     * Holds a high surrogate that has been seen but not yet paired with a
     * low surrogate. Only used in UTF-8 mode.
     */
    public int pendingHighSurrogate;

    /**
     * Each pass starts from an empty buffer. Only the characters a pass actually encoded are
     * subtracted from length, so a chunk cut short by a full buffer is picked up again on the next
     * pass.
     */
    @Override
    public void write(char[] chars, int offset, int length) throws IOException {
        ResponseOutput state = this.state;
        while (length > 0) {
            state.buffer.reset();
            int chunk = MAX_OUTPUT_CHARS;
            if (length <= MAX_OUTPUT_CHARS) {
                chunk = length;
            }

            switch (this.encodingMode) {
                case 0: {
                    // The converter is built once for the current charset and reused.
                    // setCharacterEncoding drops it when the charset changes, so the next write
                    // rebuilds it.
                    if (state.converter == null) {
                        state.converter = new OutputStreamWriter(state.buffer, state.characterEncoding);
                    }
                    Writer converter = state.converter;
                    converter.write(chars, offset, chunk);
                    // Flushing makes the converter push its bytes into the buffer now, before
                    // writeTo below reads the buffer.
                    converter.flush();
                    break;
                }
                case 1: {
                    byte[] bytes = state.buffer.getBuf();
                    int count = state.buffer.getCount();
                    // ISO-8859-1 writes exactly one byte per character, so the chunk is clipped to
                    // the free bytes.
                    if (chunk > bytes.length - count) {
                        chunk = bytes.length - count;
                    }

                    int i = 0;
                    while (i < chunk) {
                        char c = chars[offset + i];
                        int next = count + 1;
                        // Characters outside ISO-8859-1 become '?'. For example, U+0100 is written
                        // as 0x3F, while U+00E9 stays the single byte 0xE9.
                        if (c >= '\u0100') {
                            c = '?';
                        }

                        bytes[count] = (byte) c;
                        ++i;
                        count = next;
                    }

                    if (count >= 0) {
                        state.buffer.setCount(count);
                    }
                    break;
                }
                case 2: {
                    byte[] bytes = state.buffer.getBuf();
                    int count = state.buffer.getCount();
                    // This is only a first cut at one byte per character. Multibyte characters can
                    // still fill the buffer early, and the encode block handles that by stopping.
                    if (count + chunk > bytes.length) {
                        chunk = bytes.length - count;
                    }

                    for (int i = 0; i < chunk; i++) {
                        int code = chars[offset + i];
                        // A high surrogate is held rather than written, so it can be joined with
                        // the low surrogate that follows, even when that arrives in a later chunk
                        // or a later call.
                        if (this.pendingHighSurrogate == 0) {
                            if (Character.isHighSurrogate((char) code)) {
                                this.pendingHighSurrogate = code;
                                continue;
                            }
                        } else {
                            char c = (char) code;
                            if (Character.isLowSurrogate(c)) {
                                // For example, U+D83D followed by U+DE00 combine into 0x1F600,
                                // which the four-byte branch writes as F0 9F 98 80.
                                code = Character.toCodePoint((char) this.pendingHighSurrogate, c);
                            } else {
                                // unpaired high surrogate: emit it alone, then reprocess this char
                                code = this.pendingHighSurrogate;
                                this.pendingHighSurrogate = 0;
                                i--;
                            }
                        }

                        // Each branch checks for room before writing. break encode leaves the
                        // current character unconsumed, so the outer loop retries it after the
                        // buffer has been sent.
                        encode: {
                            if ((code & ~0x7f) == 0) {
                                if (count < bytes.length) {
                                    bytes[count++] = (byte) code;
                                    continue;
                                }
                            } else {
                                // Two-byte case for codes below 0x800. For U+00E9, 0xE9 >> 6 = 3
                                // gives 0xC3, and 0xE9 & 0x3F = 0x29 gives 0xA9.
                                if ((code & ~0x7ff) == 0) {
                                    if (count + 2 > bytes.length) {
                                        break encode;
                                    }
                                    bytes[count++] = (byte) (code >> 6 | 0xc0);
                                    bytes[count++] = (byte) (code & 0x3f | 0x80);
                                } else if ((~0xffff & code) == 0) {
                                    if (count + 3 > bytes.length) {
                                        break encode;
                                    }
                                    bytes[count++] = (byte) (code >> 12 | 0xe0);
                                    bytes[count++] = (byte) (code >> 6 & 0x3f | 0x80);
                                    bytes[count++] = (byte) (code & 0x3f | 0x80);
                                } else if ((~0xdfffff & code) == 0) {
                                    if (count + 4 > bytes.length) {
                                        break encode;
                                    }
                                    bytes[count++] = (byte) (code >> 18 | 0xf0);
                                    bytes[count++] = (byte) (code >> 12 & 0x3f | 0x80);
                                    bytes[count++] = (byte) (code >> 6 & 0x3f | 0x80);
                                    bytes[count++] = (byte) (code & 0x3f | 0x80);
                                } else if ((0xf4000000 & code) == 0) {
                                    if (count + 5 > bytes.length) {
                                        break encode;
                                    }
                                    bytes[count++] = (byte) (code >> 24 | 0xf8);
                                    bytes[count++] = (byte) (code >> 18 & 0x3f | 0x80);
                                    bytes[count++] = (byte) (code >> 12 & 0x3f | 0x80);
                                    bytes[count++] = (byte) (code >> 6 & 0x3f | 0x80);
                                    bytes[count++] = (byte) (code & 0x3f | 0x80);
                                } else if ((0x80000000 & code) == 0) {
                                    if (count + 6 > bytes.length) {
                                        break encode;
                                    }
                                    bytes[count++] = (byte) (code >> 30 | 0xfc);
                                    bytes[count++] = (byte) (code >> 24 & 0x3f | 0x80);
                                    bytes[count++] = (byte) (code >> 18 & 0x3f | 0x80);
                                    bytes[count++] = (byte) (code >> 12 & 0x3f | 0x80);
                                    bytes[count++] = (byte) (code >> 6 & 0x3f | 0x80);
                                    bytes[count++] = (byte) (code & 0x3f | 0x80);
                                } else {
                                    bytes[count++] = 63;
                                }

                                // The character just written may be a joined surrogate pair, so
                                // the pending half is cleared once it is out.
                                this.pendingHighSurrogate = 0;
                                // When this character filled the buffer exactly, i steps past it
                                // so that chunk counts it as consumed.
                                if (count != bytes.length) {
                                    continue;
                                }
                                i++;
                            }
                        }

                        // buffer is full: only the characters before i were consumed
                        chunk = i;
                        break;
                    }

                    state.buffer.setCount(count);
                    break;
                }
                default:
                    throw new IllegalStateException();
            }

            // Passes the encoded bytes to the ResponseOutput itself.
            state.buffer.writeTo(state);
            length -= chunk;
            offset += chunk;
        }
    }

    /**
     * Starts with no pending surrogate. encodingMode and the buffer are set later by
     * setCharacterEncoding.
     */
    public BufferedCharWriter(ResponseOutput state) {
        this.state = state;
        AbstractGenerator generator = state.generator;
        this.pendingHighSurrogate = 0;
    }

    @Override
    public void close() {
        this.state.close();
    }

    @Override
    public void flush() throws IOException {
        this.state.flush();
    }

    /**
     * A null name or any spelling of ISO-8859-1 selects mode 1, and UTF-8 selects mode 2. Every
     * other name selects mode 0, which keeps the cached converter only when the stored charset
     * name matches, ignoring case.
     */
    public void setCharacterEncoding(String encoding) {
        if (encoding != null && !"ISO-8859-1".equalsIgnoreCase(encoding)) {
            if ("UTF-8".equalsIgnoreCase(encoding)) {
                this.encodingMode = 2;
            } else {
                this.encodingMode = 0;
                String current = this.state.characterEncoding;
                if (current == null || !current.equalsIgnoreCase(encoding)) {
                    this.state.converter = null;
                }
            }
        } else {
            this.encodingMode = 1;
        }

        this.state.characterEncoding = encoding;
        // The buffer is created once, sized for MAX_OUTPUT_CHARS bytes, and every later write
        // reuses it.
        if (this.state.buffer == null) {
            this.state.buffer = new ByteArrayOutputStream2(MAX_OUTPUT_CHARS);
        }

    }

    /**
     * Longer strings are written by recursing on MAX_OUTPUT_CHARS-sized pieces, so each piece fits
     * the reusable state.chars array. For example, length 1200 is written as 512, 512 and 176.
     */
    @Override
    public void write(String text, int offset, int length) throws IOException {
        while (true) {
            if (length <= MAX_OUTPUT_CHARS) {
                ResponseOutput state = this.state;
                if (state.chars == null) {
                    state.chars = new char[MAX_OUTPUT_CHARS];
                }

                char[] chars = this.state.chars;
                text.getChars(offset, offset + length, chars, 0);
                write(chars, 0, length);
                return;
            }

            write(text, offset, MAX_OUTPUT_CHARS);
            length -= MAX_OUTPUT_CHARS;
            offset += MAX_OUTPUT_CHARS;
        }

    }
}
