package unnamed;

/** The header of a protocol message: a code, a label and the message kind. */
public class PacketHeader extends ProtoBuilder.Message {
    public int code;
    public String label;
    public int kind;

    public static ProtoBuilder newBuilder() {
        return new ProtoBuilder(new PacketHeader());
    }

    public static void setCode(PacketHeader header, int code) {
        header.code = code;
    }

    public static void setLabel(PacketHeader header, String label) {
        header.label = label;
    }

    public static void setKind(PacketHeader header, int kind) {
        header.kind = kind;
    }
}
