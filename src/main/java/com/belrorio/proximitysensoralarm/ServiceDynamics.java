package com.belrorio.proximitysensoralarm;

/**
 * This interface should be Implemented by any service
 * that performs dynamic operations that need to be released
 * by calling releaseResources()
 */
public interface ServiceDynamics
{
    /**
     * The releaseResources method is called when the service is stopped by the user.
     * This is the place to unregister listeners, cancel timers and release wake locks.
     */
    public void releaseResources();

}
