/*
 * Sets up the code editor's Java highlighting by giving SyntaxLanguage the reserved words, with
 * the literals true, false and null among them.
 */
package unnamed;

/** The Java language for the code editor. */
public class JavaSyntax extends SyntaxLanguage {
    /**
     * Shared instance, which this class never assigns.
     */
    public static JavaSyntax instance;

    public JavaSyntax() {
        // The list is in alphabetical order.
        setKeywords(new String[] {
            "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
            "continue", "default", "do", "double", "else", "enum", "extends", "false", "final", "finally",
            "float", "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long",
            "native", "new", "null", "package", "private", "protected", "public", "return", "short",
            "static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws",
            "transient", "true", "try", "void", "volatile", "while"
        });
    }
}
