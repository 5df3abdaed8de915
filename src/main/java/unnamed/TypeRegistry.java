/*
 * Abstract type exposing client metrics, plus one shared registry that maps it and six related
 * classes to their encoder instances, filled once by the static block at class load.
 */
package unnamed;

import java.util.HashMap;

public abstract class TypeRegistry {
    public abstract ClientMetrics getClientMetrics();

    public static final TypeMap registry;

    static {
        TypeMap.Builder builder = new TypeMap.Builder();
        builder.register(TypeRegistry.class, TypeRegistryEncoder.INSTANCE);
        builder.register(ClientMetrics.class, ClientMetricsEncoder.INSTANCE);
        builder.register(TimeWindow.class, TimeWindowEncoder.INSTANCE);
        builder.register(LogSourceMetrics.class, LogSourceMetricsEncoder.INSTANCE);
        builder.register(LogEventDropped.class, LogEventDroppedEncoder.INSTANCE);
        builder.register(ServiceHolder.class, ServiceHolderEncoder.INSTANCE);
        builder.register(StorageMetrics.class, StorageMetricsEncoder.INSTANCE);
        // The builder's maps are copied into new HashMaps, so the registry does not see later
        // changes to the builder.
        registry = new TypeMap(new HashMap<>(builder.primaryEntries), new HashMap<>(builder.secondaryEntries), builder.fallback);
    }
}
