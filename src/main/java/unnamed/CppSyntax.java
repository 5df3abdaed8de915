package unnamed;

/** The C++ language for the code editor. */
public class CppSyntax extends SyntaxLanguage {
    public static CppSyntax instance;

    public CppSyntax() {
        setKeywords(new String[] {
            "auto", "bool", "break", "case", "catch", "char", "class", "const", "const_cast", "constexpr",
            "continue", "default", "delete", "do", "double", "dynamic_cast", "else", "enum", "explicit",
            "extern", "false", "float", "for", "friend", "goto", "if", "inline", "int", "long", "mutable",
            "namespace", "new", "nullptr", "operator", "private", "protected", "public", "register",
            "reinterpret_cast", "return", "short", "signed", "sizeof", "static", "static_cast", "struct",
            "switch", "template", "this", "throw", "true", "try", "typedef", "typename", "union",
            "unsigned", "using", "virtual", "void", "volatile", "while"
        });
    }
}
