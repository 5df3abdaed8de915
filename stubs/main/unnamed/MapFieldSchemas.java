// Stand-in for protobuf-javalite's MapFieldSchemas: the map field schemas of the lite and full runtimes.
package unnamed;

public final class MapFieldSchemas {
    public static MapFieldSchema lite;
    public static MapFieldSchema full;
}
