// Stand-in for protobuf-javalite's MessageSetSchema: the schema of a message set, from the unknown-field
// schema, the extension schema and the message's default instance.
package unnamed;

public class MessageSerializerImpl implements MessageSerializer {
    public final MessageFactory unknownFields;
    public final ExtensionRegistry extensions;
    public final Object defaultInstance;

    public MessageSerializerImpl(MessageFactory unknownFields, ExtensionRegistry extensions, Object defaultInstance) {
        this.unknownFields = unknownFields;
        this.extensions = extensions;
        this.defaultInstance = defaultInstance;
    }
}
