/*
 * Sets up the editor's Python highlighting: Python keywords, # as the only comment marker, and no
 * two-character comment starts.
 */
package unnamed;

/** The Python language for the code editor (# comments). */
public class PythonSyntax extends SyntaxLanguage {
    public static PythonSyntax instance;

    public PythonSyntax() {
        // "self" is not a Python keyword, but it is listed so it is highlighted too.
        setKeywords(new String[] {
            "False", "None", "True", "and", "as", "assert", "async", "await", "break", "class",
            "continue", "def", "del", "elif", "else", "except", "finally", "for", "from", "global", "if",
            "import", "in", "is", "lambda", "nonlocal", "not", "or", "pass", "raise", "return", "try",
            "while", "with", "yield", "self"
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
