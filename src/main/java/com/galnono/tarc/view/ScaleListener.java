/*
 * Turns pinch gestures into zoom on a CanvasView by writing its scaleFactor, pivot and scaling
 * flag directly and then requesting a redraw.
 */
package com.galnono.tarc.view;

import android.util.Log;
import android.view.ScaleGestureDetector;

class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final CanvasView canvasView;

    ScaleListener(CanvasView canvasView) {
        super();
        this.canvasView = canvasView;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The detector reports the change since its last event, so the factors multiply. Clamping
        // keeps the result in range: 4.8 times 1.1 gives 5.28, which is cut to the default maximum
        // of 5.0.
        canvasView.scaleFactor = canvasView.scaleFactor * detector.getScaleFactor();
        canvasView.scaleFactor = Math.max(canvasView.minScaleFactor, Math.min(canvasView.scaleFactor, canvasView.maxScaleFactor));
        // The pivot follows the fingers' focus point, and onDraw scales around it.
        canvasView.pivotX = detector.getFocusX();
        canvasView.pivotY = detector.getFocusY();
        Log.d("tarc CanvasView", String.format("onScale point X:%f Y:%f", canvasView.pivotX, canvasView.pivotY));
        canvasView.invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        super.onScaleBegin(detector);
        // Returning true lets the detector carry on with the gesture, and the flag stops
        // single-finger panning in the meantime.
        canvasView.scaling = true;
        Log.d("tarc CanvasView", "onScaleBegin");
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        super.onScaleEnd(detector);
        // CanvasView also clears this flag on ACTION_UP.
        canvasView.scaling = false;
        Log.d("tarc CanvasView", "onScaleEnd");
    }

}
