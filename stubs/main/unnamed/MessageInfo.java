// Stand-in for protobuf-javalite's MessageInfo: whether it is a message set, the message's default instance, its syntax.
package unnamed;

public interface MessageInfo {
    boolean isMessageSetWireFormat();

    Object getDefaultInstance();

    int syntax();
}
