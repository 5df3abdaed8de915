// Stand-in for protobuf-javalite's MessageInfo: whether it is raw, the message's default instance, its syntax.
package unnamed;

public interface MessageInfo {
    boolean isRawMessageInfo();

    Object fieldInfos();

    int syntax();
}
