// Stand-in for protobuf-javalite's MessageSetSchema: the schema of a message set, from the unknown-field
// schema, the extension schema and the message's default instance.
package unnamed;

public class MessageSerializerImpl implements MessageSerializer {
    public final UnknownFieldSchema unknownFields;
    public final ExtensionSchema extensions;
    public final Object defaultInstance;

    public MessageSerializerImpl(UnknownFieldSchema unknownFields, ExtensionSchema extensions, Object defaultInstance) {
        this.unknownFields = unknownFields;
        this.extensions = extensions;
        this.defaultInstance = defaultInstance;
    }
}
