// Stand-in for protobuf-javalite's MapFieldSchema: the map fields of a message.
package unnamed;

public interface MapFieldSchema {
}
