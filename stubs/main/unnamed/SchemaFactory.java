// Stand-in for protobuf-javalite's SchemaFactory (not public in any release): makes message schemas.
package unnamed;

public interface SchemaFactory {
}
