// Stand-in for protobuf-javalite's MessageSchema (newSchema): the schema of a message class, from its
// info and the runtime's parts for it.
package unnamed;

public final class MessageSerializerFactory implements MessageSerializer {
    public final Class<?> messageType;
    public final MessageInfo messageInfo;
    public final Object[] parts;

    private MessageSerializerFactory(Class<?> messageType, MessageInfo messageInfo, Object... parts) {
        this.messageType = messageType;
        this.messageInfo = messageInfo;
        this.parts = parts;
    }

    public static MessageSerializer create(Class<?> messageType, MessageInfo messageInfo, NewInstanceSchema newInstanceSchema,
            ListFieldSchema listFieldSchema, UnknownFieldSchema unknownFieldSchema, ExtensionSchema extensionSchema,
            MapFieldSchema mapFieldSchema) {
        return new MessageSerializerFactory(messageType, messageInfo, newInstanceSchema, listFieldSchema, unknownFieldSchema,
                extensionSchema, mapFieldSchema);
    }
}
