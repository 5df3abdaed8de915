// Stand-in for protobuf-javalite's GeneratedMessageLite: the base class of generated lite messages.
package unnamed;

public abstract class GeneratedMessageBase {
}
