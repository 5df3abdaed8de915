package unnamed;

import java.util.HashMap;

public abstract class TypeRegistry {
    public abstract Converter getConverter();

    public static final TypeMap registry;

    static {
        TypeMap.Builder builder = new TypeMap.Builder();
        builder.register(TypeRegistry.class, TypeRegistryEncoder.INSTANCE);
        builder.register(Converter.class, ConverterEncoder.INSTANCE);
        builder.register(PayloadRecord.class, PayloadRecordEncoder.INSTANCE);
        builder.register(DetailRecord.class, DetailRecordEncoder.INSTANCE);
        builder.register(EventRecord.class, EventRecordEncoder.INSTANCE);
        builder.register(ServiceHolder.class, ServiceHolderEncoder.INSTANCE);
        builder.register(StatusRecord.class, StatusRecordEncoder.INSTANCE);
        // The builder's maps are copied into new HashMaps, so later registrations on the builder
        // do not change the registry. The fallback is passed through as is.
        registry = new TypeMap(new HashMap<>(builder.primaryEntries), new HashMap<>(builder.secondaryEntries), builder.fallback);
    }
}
