/*
 * Plain holder for one CanvasView's zoom factor, pivot and pan offset.
 */
package com.galnono.tarc.view;

public class DisplaySettings {

    final CanvasView view;
    float scale;
    float pivotX;
    float pivotY;
    float offsetX;
    float offsetY;

    public DisplaySettings(CanvasView view) {
        this.view = view;
    }
}
