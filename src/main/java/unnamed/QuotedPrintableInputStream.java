/*
 * Decodes quoted-printable text one byte at a time. "=" plus two hex digits becomes one byte, "="
 * before a line break joins the lines, and spaces just before a line end or end of stream are
 * dropped. Lookahead goes back into a two-byte PushbackInputStream, and pendingSpaces carries the
 * spaces still owed between read calls.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class QuotedPrintableInputStream extends FilterInputStream {
	public byte[] hexBuffer = new byte[2];
	/**
	 * Counts the spaces after the first in a run; they are returned one per call before any new
	 * input is read.
	 */
	public int pendingSpaces = 0;

	public QuotedPrintableInputStream(InputStream in) {
		super(new PushbackInputStream(in, 2));
	}

	@Override
	public int available() throws IOException {
		return in.available();
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public int read() throws IOException {
		int c = 0;
		if (pendingSpaces > 0) {
			pendingSpaces--;
			return ' ';
		}
		c = in.read();
		if (c == ' ') {
			// count further spaces; they are dropped if the line ends right after them
			while ((c = in.read()) == ' ') {
				pendingSpaces++;
			}
			// For example, 'a' followed by two spaces and then '\r': the second space sets
			// pendingSpaces to 1, then '\r' clears it, so both spaces vanish.
			if (c == '\r' || c == '\n' || c == -1) {
				pendingSpaces = 0;
				return c;
			}
			((PushbackInputStream)in).unread(c);
			return ' ';
		}
		if (c == '=') {
			c = in.read();
			if (c == '\n') return read(); // soft line break
			if (c == '\r') {
				c = in.read();
				if (c != '\n' && c != -1) ((PushbackInputStream)in).unread(c);
				return read(); // soft line break
			}
			if (c == -1) return c;
			hexBuffer[0] = (byte)c;
			int c2 = in.read();
			hexBuffer[1] = (byte)c2;
			try {
				return CardViewImpl.parseInt(hexBuffer, 0, 2, 16);
			} catch (NumberFormatException e) {
				// At the end of the stream only the one byte read goes back
				((PushbackInputStream)in).unread(hexBuffer, 0, c2 == -1 ? 1 : 2);
				return '=';
			}
		}
		return c;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int count = 0;
		int c;
		while (count < len) {
			if ((c = read()) == -1) {
				// Returns -1 only when the end of the stream comes before any byte was stored.
				if (count == 0) count = -1;
				break;
			}
			b[off + (count++)] = (byte)c;
		}
		return count;
	}
}
