/*
 * Sets up the code editor's Objective-C highlighting with one list of words: the C reserved words,
 * Objective-C's types and constants (id, BOOL, YES, nil and others), and the bare words of its @
 * directives, such as interface, property and end.
 */
package unnamed;

/** The Objective-C language for the code editor: C with the words of its @ directives and objects. */
public class ObjectiveCSyntax extends SyntaxLanguage {
    /**
     * Shared instance, which this class never assigns.
     */
    public static ObjectiveCSyntax instance;

    public ObjectiveCSyntax() {
        setKeywords(new String[] {
            "auto", "break", "case", "char", "const", "continue", "default", "do", "double", "else",
            "enum", "extern", "float", "for", "goto", "if", "inline", "int", "long", "register", "return",
            "short", "signed", "sizeof", "static", "struct", "switch", "typedef", "union", "unsigned",
            "void", "volatile", "while", "id", "self", "super", "nil", "Nil", "YES", "NO", "BOOL", "SEL",
            "IMP", "interface", "implementation", "end", "protocol", "property", "synthesize", "selector",
            "class", "import", "try", "catch", "finally", "throw", "autoreleasepool"
        });
    }
}
