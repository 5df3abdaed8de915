/*
 * Wraps a Provider so that its get runs at most once and that first result is returned on every
 * later call, using double-checked locking over volatile fields. of avoids wrapping an already
 * wrapped provider. After the first value, get drops the delegate reference.
 */
package unnamed;

import java.util.Objects;

import javax.inject.Provider;

// Caches the first value produced by the wrapped provider.
public final class DoubleCheckProvider<T> implements Provider<T> {
    /**
     * A private sentinel distinct from any provided value, so a null result still counts as
     * initialized.
     */
    public static final Object UNINITIALIZED = new Object();
    public volatile Object instance = UNINITIALIZED;
    public volatile Provider<T> provider;

    public static <P extends Provider<T>, T> Provider<T> of(P delegate) {
        Objects.requireNonNull(delegate);
        if (delegate instanceof DoubleCheckProvider) {
            return delegate;
        }
        return new DoubleCheckProvider<>(delegate);
    }

    public DoubleCheckProvider(Provider<T> provider) {
        this.provider = provider;
    }

    public static Object checkSameInstance(Object currentInstance, Object newInstance) {
        // Catches reentry: if provider.get recursively called this get and stored a value, a
        // different outer result is rejected, while the same object passes.
        if (currentInstance != UNINITIALIZED && currentInstance != newInstance) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + currentInstance
                    + " & " + newInstance + ". This is likely due to a circular dependency.");
        }
        return newInstance;
    }

    @Override
    public T get() {
        // Reading the volatile field once into a local keeps the initialized fast path to a single
        // volatile read.
        Object result = this.instance;
        Object uninitialized = UNINITIALIZED;
        if (result == uninitialized) {
            synchronized (this) {
                result = this.instance;
                // Rechecked under the lock because another thread may have stored the value after
                // the first unsynchronized check.
                if (result == uninitialized) {
                    result = this.provider.get();
                    checkSameInstance(this.instance, result);
                    this.instance = result;
                    this.provider = null;
                }
            }
        }
        return (T) result;
    }
}
