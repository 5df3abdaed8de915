// Stand-in for protobuf-javalite's NewInstanceSchema: makes new message instances.
package unnamed;

public interface NewInstanceSchema {
}
