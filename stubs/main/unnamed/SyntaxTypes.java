// Stand-in for protobuf-javalite's MapFieldSchemas: the map field schemas of the full and lite runtimes.
package unnamed;

public final class SyntaxTypes {
    public static SyntaxType generatedSyntax;
    public static SyntaxType liteSyntax;
}
