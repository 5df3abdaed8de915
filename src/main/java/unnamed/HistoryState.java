package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The edits of an EditHistory: those before top can be undone, the rest redone; a new state is an empty history. */
public class HistoryState {
    /** One edit: at offset, removed was replaced by inserted. */
    static class Edit {
        final int offset;
        final String removed;
        final String inserted;

        Edit(int offset, String removed, String inserted) {
            this.offset = offset;
            this.removed = removed;
            this.inserted = inserted;
        }
    }

    final EditHistory history;
    final List<Edit> edits = new ArrayList<Edit>();
    int top;

    public HistoryState(EditHistory history) {
        this.history = history;
    }

    /** Records an edit; it drops the edits that were undone and the oldest beyond the history's limit. */
    void add(int offset, String removed, String inserted) {
        while (edits.size() > top) {
            edits.remove(edits.size() - 1);
        }
        edits.add(new Edit(offset, removed, inserted));
        if (edits.size() > history.limit) {
            edits.remove(0);
        }
        top = edits.size();
    }
}
