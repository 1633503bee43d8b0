/* Stand-in for the vendor's separate APM SDK (com.instabug.apm), not served: a step a log passes before it is stored. */
package com.instabug.apm.sanitization;

import androidx.annotation.Nullable;

public interface Sanitizer<T> {
    /** Returns the item to store, or null to drop it. */
    @Nullable
    T sanitize(T item);
}
