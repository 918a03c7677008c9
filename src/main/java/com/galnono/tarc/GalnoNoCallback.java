package com.galnono.tarc;

/**
 * Callback interface for handling GalnoNo events
 */
public interface GalnoNoCallback {

    /**
     * Called with the new unit id whenever that id changes.
     */
    public void onIdChanged(String newUnitId);
}
