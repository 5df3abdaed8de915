package unnamed;

/** The Ruby language for the code editor (# comments). */
public class RubySyntax extends SyntaxLanguage {
    public static RubySyntax instance;

    public RubySyntax() {
        setKeywords(new String[] {
            "BEGIN", "END", "alias", "and", "begin", "break", "case", "class", "def", "do", "else",
            "elsif", "end", "ensure", "false", "for", "if", "in", "module", "next", "nil", "not", "or",
            "redo", "rescue", "retry", "return", "self", "super", "then", "true", "undef", "unless",
            "until", "when", "while", "yield", "require", "puts"
        });
    }

    @Override
    public boolean isCommentChar(char c) {
        return c == '#';
    }

    @Override
    public boolean isLineCommentStart(char first, char second) {
        return false;
    }

    @Override
    public boolean isBlockCommentStart(char first, char second) {
        return false;
    }
}
