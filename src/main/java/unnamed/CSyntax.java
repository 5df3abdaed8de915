/*
 * Supplies the C keyword list through setKeywords on construction; besides the keywords proper it
 * lists NULL, which C defines as a macro, so that name is passed along with them.
 */
package unnamed;

/** The C language for the code editor. */
public class CSyntax extends SyntaxLanguage {
    public static CSyntax instance;

    public CSyntax() {
        setKeywords(new String[] {
            "auto", "break", "case", "char", "const", "continue", "default", "do", "double", "else",
            "enum", "extern", "float", "for", "goto", "if", "inline", "int", "long", "register", "restrict",
            "return", "short", "signed", "sizeof", "static", "struct", "switch", "typedef", "union",
            "unsigned", "void", "volatile", "while", "_Bool", "NULL"
        });
    }
}
