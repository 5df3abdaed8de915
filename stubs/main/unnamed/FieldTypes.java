// Stand-in for protobuf-javalite's ListFieldSchema, with its full and lite runtime instances.
package unnamed;

public abstract class FieldTypes {
    public static FieldTypes generatedTypes;
    public static FieldTypes liteTypes;
}
