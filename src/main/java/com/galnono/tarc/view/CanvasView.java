/*
 * A View that zooms and pans whatever a subclass draws in drawContent. Each onDraw scales the
 * canvas by scaleFactor around (pivotX, pivotY) and then translates by the pan offset, so the
 * offsets are in content units rather than screen pixels. Touch events feed a ScaleGestureDetector
 * whose ScaleListener writes scaleFactor, the pivot and the scaling flag directly, while
 * single-finger moves add to the offset. The view size is read lazily on the first draw, and
 * reset() makes that read happen again one frame later.
 */
package com.galnono.tarc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class CanvasView extends View {
    protected ScaleGestureDetector scaleDetector;
    /**
     * Zero means the size has not been read yet; onDraw then reads it and recentres the pivot.
     */
    protected int viewWidth = 0;
    protected int viewHeight = 0;
    protected float pivotX;
    protected float pivotY;
    private float offsetX;
    private float offsetY;
    /**
     * Zoom bounds; ScaleListener clamps scaleFactor to this range after every scale step.
     */
    float minScaleFactor = 0.05f;
    float maxScaleFactor = 5.0f;
    protected float scaleFactor = 1.0f;
    private float anchorX;
    private float anchorY;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * True between a down and its first move, so that move only records a start point instead of
     * panning.
     */
    private boolean touchDown = false;
    /**
     * Set and cleared by ScaleListener and also cleared on ACTION_UP; while true, moves do not
     * pan.
     */
    boolean scaling = false;
    /**
     * Makes the next onDraw skip drawing once after reset(), so the size is read again on the
     * following frame.
     */
    protected boolean resetPending = false;

    public CanvasView(Context context) {
        this(context, null);
    }

    public CanvasView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The listener keeps this view and writes its zoom fields directly.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
    }

    public void setMaxScaleFactor(float maxScaleFactor) {
        this.maxScaleFactor = maxScaleFactor;
    }

    public void setMinScaleFactor(float minScaleFactor) {
        this.minScaleFactor = minScaleFactor;
    }

    /**
     * Only the size and the pivot are recomputed; scaleFactor and the pan offset keep their
     * values.
     */
    public void reset() {
        viewHeight = 0;
        viewWidth = 0;
        resetPending = true;
        invalidate();
    }

    protected void drawContent(Canvas canvas) {}

    /**
     * Copies the current zoom and pan into a new object that setDisplaySettings can apply later.
     */
    public DisplaySettings getDisplaySettings() {
        DisplaySettings settings = new DisplaySettings(this);
        settings.scale = this.scaleFactor;
        settings.pivotX = this.pivotX;
        settings.pivotY = this.pivotY;
        settings.offsetX = this.offsetX;
        settings.offsetY = this.offsetY;
        return settings;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (viewWidth == 0) {
            // After reset() this frame draws nothing and schedules another, and that next frame
            // reads the size.
            if (resetPending) {
                resetPending = false;
                invalidate();
                return;
            } else {
                viewWidth = getWidth();
                viewHeight = getHeight();
                Log.d("tarc CanvasView", String.format("New width: %d, height:%d", viewWidth, viewHeight));
                // Integer division: a 1081 px wide view puts the pivot at 540.
                pivotX = viewWidth / 2;
                pivotY = viewHeight / 2;
            }
            Log.e("tarc CanvasView", String.format("width height %d, %d", viewWidth, viewHeight));
        }

        // Scaling before translating means the offset is multiplied by scaleFactor on screen; save
        // and restore keep this transform from reaching later drawing.
        canvas.save();
        canvas.scale(scaleFactor, scaleFactor, pivotX, pivotY);
        canvas.translate(offsetX, offsetY);
        drawContent(canvas);
        canvas.restore();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, including those that end in a pan, so it can notice a
        // second finger.
        scaleDetector.onTouchEvent(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // These values are overwritten by the first move before any pan uses them.
                final float x = (event.getX() - pivotX) * scaleFactor;
                final float y = (event.getY() - pivotY) * scaleFactor;
                anchorX = x - offsetX + pivotX;
                anchorY = y - offsetY + pivotY;
                lastTouchX = x;
                lastTouchY = y;
                touchDown = true;
                break;

            case MotionEvent.ACTION_MOVE:
                // Dividing by scaleFactor turns screen pixels into content units: at scale 2 a 40
                // px drag gives a delta of 20, which the canvas scale turns back into 40 px, so
                // the content tracks the finger.
                final float moveX = (event.getX() - pivotX) / scaleFactor;
                final float moveY = (event.getY() - pivotY) / scaleFactor;
                anchorX = moveX - offsetX + pivotX;
                anchorY = moveY - offsetY + pivotY;

                // Pan only when no scale gesture is active and this is not the first move after a down event
                if (!scaleDetector.isInProgress()) {
                    if (!scaling && !touchDown) {
                        float deltaX = moveX - lastTouchX;
                        float deltaY = moveY - lastTouchY;
                        offsetX += deltaX;
                        offsetY += deltaY;
                        invalidate();
                    }
                }

                lastTouchX = moveX;
                lastTouchY = moveY;
                touchDown = false;
                break;

            case MotionEvent.ACTION_UP:
                if (scaling) {
                    Log.d("tarc CanvasView", "Action up. turning scaling off");
                    scaling = false;
                }
                // Clearing the start point and flags ends the drag; the next gesture starts again
                // from a down.
                lastTouchX = 0;
                lastTouchY = 0;
                touchDown = false;
                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (scaling) {
                    Log.d("tarc CanvasView", "Action pointer up");
                }
                break;
        }
        // Returning true claims the whole gesture, so later move and up events keep arriving.
        return true;
    }

    /**
     * There is no invalidate here; the restored values appear on the next draw.
     */
    public void setDisplaySettings(DisplaySettings m) {
        this.scaleFactor = m.scale;
        this.pivotX = m.pivotX;
        this.pivotY = m.pivotY;
        this.offsetX = m.offsetX;
        this.offsetY = m.offsetY;
    }
}
