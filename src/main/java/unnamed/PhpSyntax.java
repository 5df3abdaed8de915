/*
 * Sets up the editor's PHP highlighting by giving SyntaxLanguage the PHP reserved words and adding
 * # as a comment character.
 */
package unnamed;

/** The PHP language for the code editor (# and // line comments). */
public class PhpSyntax extends SyntaxLanguage {
    public static PhpSyntax instance;

    public PhpSyntax() {
        // The words are all lowercase; whether upper-case PHP keywords also match depends on how
        // SyntaxLanguage compares them.
        setKeywords(new String[] {
            "abstract", "and", "array", "as", "break", "case", "catch", "class", "clone", "const",
            "continue", "declare", "default", "do", "echo", "else", "elseif", "empty", "enddeclare",
            "endfor", "endforeach", "endif", "endswitch", "endwhile", "extends", "false", "final",
            "finally", "for", "foreach", "function", "global", "if", "implements", "include",
            "include_once", "instanceof", "interface", "isset", "list", "namespace", "new", "null", "or",
            "print", "private", "protected", "public", "require", "require_once", "return", "static",
            "switch", "throw", "trait", "true", "try", "unset", "use", "var", "while", "xor"
        });
    }

    @Override
    public boolean isCommentChar(char c) {
        // Only '#' is added here; // handling is left to what SyntaxLanguage already does.
        return c == '#';
    }
}
