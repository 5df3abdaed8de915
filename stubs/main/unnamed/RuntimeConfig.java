// Stand-in for protobuf-javalite's runtime set-up: the full runtime's message class and the unknown-field
// schemas of the lite and full runtimes, set by the runtime that is present.
package unnamed;

public final class RuntimeConfig {
    public static Class<?> generatedMessageClass;
    public static UnknownFieldSchema unknownFieldSetLiteSchema;
    public static UnknownFieldSchema unknownFieldSetFullSchema;
}
