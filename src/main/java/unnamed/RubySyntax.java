package unnamed;

/** The Ruby language for the code editor: Python's # comments, its own keywords. */
public class RubySyntax extends PythonSyntax {
    public static RubySyntax instance;

    public RubySyntax() {
        setKeywords(new String[] {
            "BEGIN", "END", "alias", "and", "begin", "break", "case", "class", "def", "do", "else",
            "elsif", "end", "ensure", "false", "for", "if", "in", "module", "next", "nil", "not", "or",
            "redo", "rescue", "retry", "return", "self", "super", "then", "true", "undef", "unless",
            "until", "when", "while", "yield", "require", "puts"
        });
    }
}
