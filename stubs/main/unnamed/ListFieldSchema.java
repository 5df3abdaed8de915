// Stand-in for protobuf-javalite's ListFieldSchema, with its lite and full runtime instances.
package unnamed;

public abstract class ListFieldSchema {
    public static ListFieldSchema lite;
    public static ListFieldSchema full;
}
