// Stand-in for protobuf-javalite's NewInstanceSchemas: the message instantiators of the full and lite runtimes.
package unnamed;

public final class FieldAccessors {
    public static FieldAccessor generatedAccessor;
    public static FieldAccessor liteAccessor;
}
