// Stand-in for protobuf-javalite's ExtensionSchemas: the extension schemas of the full and lite runtimes.
package unnamed;

public final class ExtensionRegistries {
    public static ExtensionRegistry generatedRegistry;
    public static ExtensionRegistry liteRegistry;
}
