// Stand-in for protobuf-javalite's NewInstanceSchemas: the message instantiators of the lite and full runtimes.
package unnamed;

public final class NewInstanceSchemas {
    public static NewInstanceSchema lite;
    public static NewInstanceSchema full;
}
