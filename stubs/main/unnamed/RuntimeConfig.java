// Stand-in for protobuf-javalite's runtime set-up: the full runtime's message class and the unknown-field
// schemas of the full and lite runtimes, set by the runtime that is present.
package unnamed;

public final class RuntimeConfig {
    public static Class<?> liteBaseClass;
    public static MessageFactory generatedFactory;
    public static MessageFactory liteFactory;
}
