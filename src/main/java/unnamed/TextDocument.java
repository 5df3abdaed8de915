package unnamed;

/** The text of a code editor with its edit history, shared with the search thread (so synchronized). */
public class TextDocument {
    public EditHistory history = new EditHistory();
    private final StringBuilder text = new StringBuilder();

    /** The length of the text plus one, for the end-of-file position. */
    public synchronized int docLength() {
        return text.length() + 1;
    }

    /** len characters from offset from. */
    public synchronized char[] subSequence(int from, int len) {
        char[] chars = new char[len];
        text.getChars(from, from + len, chars, 0);
        return chars;
    }

    /** The offset where a row starts (rows count from 0), or -1 when there is no such row. */
    public synchronized int getRowOffset(int row) {
        int offset = 0;
        for (int r = 0; r < row; r++) {
            offset = text.indexOf("\n", offset) + 1;
            if (offset == 0) {
                return -1;
            }
        }
        return offset;
    }

    /** Replaces length characters at offset with s and records the change in the history. */
    public synchronized void replace(int offset, int length, String s) {
        history.state.add(offset, text.substring(offset, offset + length), s);
        text.replace(offset, offset + length, s);
    }

    /** Replaces without recording (undo and redo). */
    synchronized void set(int offset, int length, String s) {
        text.replace(offset, offset + length, s);
    }

    @Override
    public synchronized String toString() {
        return text.toString();
    }
}
