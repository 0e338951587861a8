/*
 * Exposes one on-or-off check, answered by implementations through isEnabled.
 */
package com.zenmebex.internal;

public interface FeatureToggle {
    boolean isEnabled();
}
