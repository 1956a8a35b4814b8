package com.belrorio.proximitysensoralarm;

/**
 * This interface should be Implemented by any activity
 * that performs dynamic operations that need to be released
 * by calling releaseResources()
 */
public interface ActivityDynamics
{
    /**
     * The releaseResources method is called after the user activity ends by
     * backing off the activity. This is a good place to
     * remove any callbacks, close cursors, close files, free native
     * memory, or other non-memory activities that have dynamic use in the application
     *
     */
    public void releaseResources();

}
