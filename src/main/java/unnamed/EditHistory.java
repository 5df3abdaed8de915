package unnamed;

/** The undo history of a code editor's document. */
public class EditHistory {
    /** The most edits kept. */
    public int limit = 100;
    public HistoryState state = new HistoryState(this);

    /** Undoes the last edit; returns the caret offset after it, or -1 when there is nothing to undo. */
    public int undo(TextDocument doc) {
        if (state.top == 0) {
            return -1;
        }
        HistoryState.Edit edit = state.edits.get(--state.top);
        doc.set(edit.offset, edit.inserted.length(), edit.removed);
        return edit.offset + edit.removed.length();
    }

    /** Does the last undone edit again; returns the caret offset after it, or -1 when there is none. */
    public int redo(TextDocument doc) {
        if (state.top == state.edits.size()) {
            return -1;
        }
        HistoryState.Edit edit = state.edits.get(state.top++);
        doc.set(edit.offset, edit.removed.length(), edit.inserted);
        return edit.offset + edit.inserted.length();
    }
}
