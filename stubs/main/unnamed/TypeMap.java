// Stand-in for firebase-encoders' ProtobufEncoder: the encoders by type and the fallback, made by its Builder.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class TypeMap {
    public final Map<Class<?>, Object> encoders;
    public final Map<Class<?>, Object> valueEncoders;
    public final Object fallback;

    public TypeMap(Map<Class<?>, Object> encoders, Map<Class<?>, Object> valueEncoders, Object fallback) {
        this.encoders = encoders;
        this.valueEncoders = valueEncoders;
        this.fallback = fallback;
    }

    public static final class Builder {
        public final Map<Class<?>, Object> primaryEntries = new HashMap<>();
        public final Map<Class<?>, Object> secondaryEntries = new HashMap<>();
        public Object fallback;

        /** Registers the object encoder of a type, in place of any value encoder of it. */
        public Builder register(Class<?> type, Object encoder) {
            primaryEntries.put(type, encoder);
            secondaryEntries.remove(type);
            return this;
        }
    }
}
