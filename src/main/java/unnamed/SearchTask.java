/*
 * Runs a text search or a replace-all on its own thread over a snapshot of a document's text, then
 * passes the mode and one Result to every listener. run picks replaceAll for REPLACE_ALL and find
 * for any other mode, and find treats every mode but FIND as a backward search. Both use matchesAt
 * for the case and whole-word rules. The listener list is read only after the work ends, so
 * listeners need adding before start.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** A background find or replace-all over a code editor's document; its listeners get a Result with its mode. */
public class SearchTask extends Thread {
    public static final int FIND = 4;
    public static final int FIND_BACKWARDS = 8;
    public static final int REPLACE_ALL = 16;

    /** What a search found: the match (foundOffset -1 when none), or the replacements and the caret after them. */
    public static class Result {
        public int foundOffset = -1;
        public int foundLength;
        public int replaceCount;
        public int caretOffset;
    }

    private final int mode;
    private final TextDocument doc;
    private final String find;
    private final String replace;
    private final int start;
    private final boolean matchCase;
    private final boolean wholeWord;
    private final List<TaskListener> listeners = new ArrayList<TaskListener>();

    public SearchTask(int mode, TextDocument doc, String find, String replace, int start, boolean matchCase,
            boolean wholeWord) {
        this.mode = mode;
        this.doc = doc;
        this.find = find;
        this.replace = replace;
        this.start = start;
        this.matchCase = matchCase;
        this.wholeWord = wholeWord;
    }

    public static SearchTask createFind(TextDocument doc, String text, int start, boolean forward, boolean matchCase,
            boolean wholeWord) {
        // Never builds a REPLACE_ALL task, so the null replacement is never read.
        return new SearchTask(forward ? FIND : FIND_BACKWARDS, doc, text, null, start, matchCase, wholeWord);
    }

    public void addListener(TaskListener listener) {
        listeners.add(listener);
    }

    @Override
    public void run() {
        Result result = new Result();
        if (mode == REPLACE_ALL) {
            replaceAll(result);
        } else {
            find(result);
        }
        // Listeners are called on this search thread, once the Result is complete.
        for (TaskListener listener : listeners) {
            listener.onTaskResult(mode, result);
        }
    }

    /**
     * Searches from start to the end (or back to the beginning), then wraps around; a forward search that starts
     * past the last place a match fits starts at the beginning.
     */
    private void find(Result result) {
        String text = doc.toString();
        // last is the highest offset where the pattern still fits. When the pattern is longer than
        // the text, last is negative, no loop runs and foundOffset stays -1.
        int last = text.length() - find.length();
        // With 10 characters of text and a 3-character pattern, last is 7: a forward search from 9
        // restarts at 0, and a backward one from 9 is clamped to 7.
        int from = mode == FIND && start > last ? 0 : Math.max(0, Math.min(start, last));
        if (mode == FIND) {
            for (int i = 0; i <= last; i++) {
                // Each offset from 0 to last is tried once: from 5 with last 7 gives 5, 6, 7, 0,
                // 1, 2, 3, 4.
                int offset = (from + i) % (last + 1);
                if (matchesAt(text, offset)) {
                    result.foundOffset = offset;
                    break;
                }
            }
        } else {
            for (int i = 0; i <= last; i++) {
                // Adding last + 1 keeps the value non-negative before the modulo: from 5 with last
                // 7 gives 5, 4, ..., 0, 7, 6.
                int offset = (from - i + last + 1) % (last + 1);
                if (matchesAt(text, offset)) {
                    result.foundOffset = offset;
                    break;
                }
            }
        }
        result.foundLength = find.length();
    }

    /** Replaces every match in the document as one edit; the caret keeps its place among the changes. */
    private void replaceAll(Result result) {
        // Holding the document's monitor keeps other code that locks it from changing the text
        // between the read and the replace.
        synchronized (doc) {
            String text = doc.toString();
            StringBuilder out = new StringBuilder();
            int caret = start;
            int i = 0;
            while (i < text.length()) {
                if (matchesAt(text, i)) {
                    // A match ending at or before the caret shifts it by the length change. A
                    // match straddling the caret puts it just after the replacement, and later
                    // matches leave it alone. With start 10, replacing "ab" by "xyz" at 4 gives
                    // caret 11.
                    if (i + find.length() <= start) {
                        caret += replace.length() - find.length();
                    } else if (i < start) {
                        caret = out.length() + replace.length();
                    }
                    out.append(replace);
                    // Jumping past the match keeps matches from overlapping: "aa" in "aaa" is
                    // replaced once.
                    i += find.length();
                    result.replaceCount++;
                } else {
                    out.append(text.charAt(i++));
                }
            }
            if (result.replaceCount > 0) {
                doc.replace(0, text.length(), out.toString());
            }
            result.caretOffset = caret;
        }
    }

    private boolean matchesAt(String text, int offset) {
        if (offset < 0 || offset + find.length() > text.length()
                || !text.regionMatches(!matchCase, offset, find, 0, find.length())) {
            return false;
        }
        if (!wholeWord) {
            return true;
        }
        // A whole word needs a non-word character or the text's edge on both sides.
        int end = offset + find.length();
        return (offset == 0 || !isWordChar(text.charAt(offset - 1)))
                && (end == text.length() || !isWordChar(text.charAt(end)));
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
