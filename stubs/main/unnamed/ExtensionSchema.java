// Stand-in for protobuf-javalite's ExtensionSchema: the extensions of a message type.
package unnamed;

public interface ExtensionSchema {
}
