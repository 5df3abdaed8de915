// Stand-in for protobuf-javalite's Schema: how a message class is written and read.
package unnamed;

public interface MessageSerializer {
}
