package unnamed;

/** JavaScript for the code editor: the language of scripts and of any other file type. */
public class DefaultSyntax extends SyntaxLanguage {
    public static DefaultSyntax instance;

    public DefaultSyntax() {
        setKeywords(new String[] {
            "break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete", "do",
            "else", "export", "extends", "false", "finally", "for", "function", "if", "import", "in",
            "instanceof", "let", "new", "null", "return", "super", "switch", "this", "throw", "true", "try",
            "typeof", "undefined", "var", "void", "while", "with", "yield", "app"
        });
    }
}
