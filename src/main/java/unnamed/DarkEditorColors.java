package unnamed;

/** The code editor's dark colour scheme: light text on near-black. */
public class DarkEditorColors extends EditorColors {

    public DarkEditorColors() {
        background = 0xFF1E1E1E;
        foreground = 0xFFE0E0E0;
        keyword = 0xFF569CD6;
        operator = 0xFFD4D4D4;
        literal = 0xFFCE9178;
        comment = 0xFF6A9955;
        caret = 0xFFFFFFFF;
        selection = 0xFF264F78;
        rowHighlight = 0xFF2A2D2E;
    }
}
