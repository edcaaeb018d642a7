package unnamed;

import java.lang.ref.WeakReference;

/**
 * Wrapper used for cached values that may be removed by the JVM to free
 * memory. Uses a direct reference when {@link AppConfig#WeakReferenceWorkaround}
 * is enabled, otherwise a WeakReference.
 */
public final class WeakValue {
    /** Strong reference to the value, used with the workaround. */
    public Object value;
    /** Weak reference to the value, used without the workaround. */
    public WeakReference ref;
    /** True while the value is held only through {@code ref}. */
    public boolean unwrapped;

    /**
     * With the workaround the value is held strongly and never collected.
     */
    public WeakValue(Object value) {
        this.unwrapped = true;
        if (AppConfig.WeakReferenceWorkaround) {
            this.value = value;
            unwrapped = false;
        } else {
            this.ref = new WeakReference(value);
        }
    }

    public final Object get() {
        Object result = null;
        if (AppConfig.WeakReferenceWorkaround) {
            // A value still held weakly is moved to the strong field once, so it cannot be
            // collected afterwards.
            if (unwrapped) {
                value = ref.get();
                ref = null;
                unwrapped = false;
            }
            result = value;
        } else {
            // Returns null once the value has been collected.
            Object deref;
            if (null != ref && null != (deref = ref.get())) {
                result = deref;
            }
        }
        return result;
    }
}
