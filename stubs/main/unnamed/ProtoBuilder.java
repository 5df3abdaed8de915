// Stand-in for protobuf-lite's GeneratedMessageLite.Builder: edits a message and hands it out with build();
// an edit after build() works on a copy, so a built message stays as it was.
package unnamed;

public class ProtoBuilder {
    public Message instance;
    public boolean built;

    public ProtoBuilder(Message instance) {
        this.instance = instance;
    }

    public void copyOnWrite() {
        if (built) {
            instance = instance.copy();
            built = false;
        }
    }

    public Message build() {
        built = true;
        return instance;
    }

    /** The base of the messages. */
    public static class Message implements Cloneable {
        public Message copy() {
            try {
                return (Message) clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
