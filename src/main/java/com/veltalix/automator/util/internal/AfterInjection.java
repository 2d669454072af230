/*
 * Hook that HK2BridgeBinder's factory calls after field injection has finished.
 */
package com.veltalix.automator.util.internal;

public interface AfterInjection {
    public void postConstruct();
}
