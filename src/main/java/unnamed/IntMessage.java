package unnamed;

/** A protocol message that carries one number (a button event's value). */
public class IntMessage extends ProtoBuilder.Message {
    public int value;

    public static ProtoBuilder newBuilder() {
        return new ProtoBuilder(new IntMessage());
    }

    public static void setValue(IntMessage message, int value) {
        message.value = value;
    }
}
