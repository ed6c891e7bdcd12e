package app.support;

import java.security.PrivilegedAction;

public final class UnsafePValueProperty implements PrivilegedAction {
    @Override
    public final Object run() {
        // Returns the system property's string value, or null when it is unset.
        return System.getProperty("org.bouncycastle.dh.allow_unsafe_p_value");
    }
}
