package com.galnono.tarc;

/**
 * Callback interface for handling GalnoNo events
 */
public interface GalnoNoCallback {

    /**
     * Called with the CoT symbol chosen in the symbol picker.
     */
    public void onCotSymbolChosen(String cotSymbol);
}
