// Stand-in for protobuf-javalite's ManifestSchemaFactory: a schema factory with the source of message infos.
package unnamed;

public class SchemaFactoryImpl implements SchemaFactory {
    /** protobuf-javalite's MessageInfoFactory: the info of a message class. */
    public interface InfoFactory {
        MessageInfo messageInfoFor(Class<?> messageType);
    }

    public InfoFactory messageInfoFactory;
}
