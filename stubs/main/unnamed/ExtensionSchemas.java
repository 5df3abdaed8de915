// Stand-in for protobuf-javalite's ExtensionSchemas: the extension schemas of the lite and full runtimes.
package unnamed;

public final class ExtensionSchemas {
    public static ExtensionSchema lite;
    public static ExtensionSchema full;
}
