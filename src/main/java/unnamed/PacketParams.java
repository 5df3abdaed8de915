package unnamed;

/** The code and label that go into a packet's header. */
public class PacketParams {
    public int code;
    public String label;

    public PacketParams(int code, String label) {
        this.code = code;
        this.label = label;
    }
}
