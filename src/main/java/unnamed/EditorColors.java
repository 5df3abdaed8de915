package unnamed;

/** A code editor's colour scheme: the colours of the background, the caret, the selection and each token type. */
public abstract class EditorColors {
    public int background;
    public int foreground;
    public int keyword;
    public int operator;
    public int literal;
    public int comment;
    public int caret;
    public int selection;
    public int rowHighlight;

    /** The colour of a SyntaxSelector token type. */
    public int tokenColor(int type) {
        switch (type) {
            case SyntaxSelector.KEYWORD:
                return keyword;
            case SyntaxSelector.OPERATOR:
                return operator;
            case SyntaxSelector.LITERAL:
                return literal;
            case SyntaxSelector.COMMENT:
                return comment;
            default:
                return foreground;
        }
    }
}
