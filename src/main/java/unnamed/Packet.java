package unnamed;

/** A protocol message: a header and a status code. */
public class Packet extends ProtoBuilder.Message {
    public PacketHeader header;
    public int status;

    public static ProtoBuilder newBuilder() {
        return new ProtoBuilder(new Packet());
    }

    public static void setHeader(Packet packet, PacketHeader header) {
        packet.header = header;
    }

    public static void setStatus(Packet packet, int status) {
        packet.status = status;
    }
}
