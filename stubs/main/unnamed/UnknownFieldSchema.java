// Stand-in for protobuf-javalite's UnknownFieldSchema: the fields a message does not know.
package unnamed;

public interface UnknownFieldSchema {
}
