package com.belrorio.appdrawerpro;

/**
 * Common behavior for the activities of the app: releasing the resources they hold.
 */
public interface ActivityDynamics {

    //Release the resources held by the activity
    void releaseResources();
}
