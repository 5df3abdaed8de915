package unnamed;

/** The code editor's light colour scheme: dark text on white. */
public class LightEditorColors extends EditorColors {

    public LightEditorColors() {
        background = 0xFFFFFFFF;
        foreground = 0xFF000000;
        keyword = 0xFF2C82C8;
        operator = 0xFF007C1F;
        literal = 0xFFBC0000;
        comment = 0xFF3F7F5F;
        caret = 0xFF000000;
        selection = 0xFFB4D5FE;
        rowHighlight = 0xFFE8F2FE;
    }
}
