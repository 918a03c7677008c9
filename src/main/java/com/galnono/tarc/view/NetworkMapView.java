/*
 * Draws a radar-style map of the active nodes, centred on the selected node, on top of
 * CanvasView's zoom and pan. Each draw lazily sizes the map so that 1000 m spans the longer view
 * side and builds the paints once. It then draws an axis cross and range rings, and finally the
 * nodes, each placed by its latitude and longitude difference from the selected node, converted to
 * meters and then to pixels. Node sizes, label sizes and ring spacing are divided by or chosen
 * from scaleFactor, so they stay readable at any zoom. While the view is attached, a handler
 * reposts a redraw every 10 seconds.
 */
package com.galnono.tarc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.galnono.tarc.R;
import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.model.Node;
import com.galnono.tarc.model.Position;

import java.util.concurrent.ConcurrentHashMap;

public class NetworkMapView extends CanvasView
{
    /**
     * Captured on the first drawContent; reset() clears only the base class size fields, so the
     * map scale stays fixed after the first draw.
     */
    private int viewWidth2 = 0;
    private int viewHeight2 = 0;
    /**
     * Zero until the first draw sets it from the view size.
     */
    private float pixelsPerMeter = 0;
    private float metersPerDegreeLat = 111111;
    /**
     * Zero means not yet computed; drawNodes fills it once from the selected node's latitude and
     * then keeps it.
     */
    private float metersPerDegreeLon = 0;
    private Paint gridPaint = null;
    private TextPaint textPaint = null;
    private Paint nodePaint = null;
    private int textColor = -1;
    private float density = 1.0f;

    Handler handler = new Handler();
    /**
     * Each run redraws and posts itself again, forming a 10 second loop that lasts until its
     * callbacks are removed.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            invalidate();
            handler.postDelayed(refreshTask, 10000);
        }
    };

    /** The redraws stop while the view is off the window and start again when it is back. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // initialize already posted the task, so removing it first keeps a single repost chain
        // running.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(refreshTask);
        super.onDetachedFromWindow();
    }

    public NetworkMapView(Context context)
    {
        super(context);
        initialize(context);
    }

    public NetworkMapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context);
    }

    public NetworkMapView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Maps a status name to a colour resource. Unknown names log an error and fall back to white,
     * and a null name makes the string switch throw NullPointerException.
     */
    private int colorForName(String name)
    {
        int i;
        switch (name)
        {
        default:
            Log.e("TARC-NetworkMapView", String.format("Error on color for node: %s", name));
            i = getResources().getColor(R.color.white);
            break;

        case "Black":
            i = getResources().getColor(R.color.black);
            break;

        case "Red":
            i = getResources().getColor(R.color.red);
            break;

        case "Yellow":
            i = getResources().getColor(R.color.yellow);
            break;

        case "Green":
            i = getResources().getColor(R.color.green);
            break;

        case "Blue":
            i = getResources().getColor(R.color.blue);
            break;
        }
        return i;
    }

    private void drawNodes(Canvas canvas)
    {
        ConcurrentHashMap<String,Node> nodes = GalnoNoApplication.getActiveNodes();
        Node me = GalnoNoApplication.getSelectedNode();
        // Dividing by scaleFactor keeps the on-screen size near constant: at scale 0.5 and density
        // 2 the radius is 49 canvas units, about 24 px on screen.
        int nodeRadius = (int)((12 / scaleFactor) * density) + 1;
        if ( me != null ) {
            Position myPosition = me.getPosition();
            Double myLatitude = myPosition.getLatitude();
            Double myLongitude = myPosition.getLongitude();
            if ((myLatitude != null) && (myLongitude != null)) {
                // Computed once from the first valid latitude: at 60 degrees the cosine is 0.5,
                // giving about 55556 m per degree of longitude.
                if (metersPerDegreeLon == 0) {
                    Double rad = Math.toRadians(myLatitude);
                    metersPerDegreeLon = 111111  * Double.valueOf(Math.cos(rad)).floatValue();
                }
                // The selected node sits at the view centre, which is also where drawGrid centres
                // the rings.
                int originX = viewWidth2 / 2;
                int originY = viewHeight2 / 2;

                // Draw this player

                nodePaint.setColor(colorForName(me.getStatus().getNtrQuality()));

                int ncolor = colorForName(me.getStatus().getNtrQuality());
                // A black node first gets a white circle two units wider, so a white ring outlines
                // it.
                if (ncolor == getResources().getColor(R.color.black)) {
                    nodePaint.setColor(Color.WHITE);
                    canvas.drawCircle(originX, originY, nodeRadius + 2, nodePaint);
                }
                nodePaint.setColor(ncolor);
                canvas.drawCircle(originX, originY, nodeRadius, nodePaint);
                canvas.drawText(me.getStatus().getAlias(), originX + nodeRadius, originY - (nodeRadius / 2), textPaint);

                // Draw other players
                for (Node n : nodes.values()) {
                    if (!n.getUnitId().equals(me.getUnitId())) {
                        try {
                            Position position = n.getPosition();
                            // Differences are own position minus other, so the signs flip below: a
                            // node 0.001 degrees north gives dlat -0.001 and dy2 about -111 m, and
                            // at 1.92 px per meter y1 lands about 213 px above the centre.
                            Double dlat = myLatitude - position.getLatitude();
                            Double dlon = myLongitude - position.getLongitude();
                            float dx2 = metersPerDegreeLon * Double.valueOf(dlon).floatValue();
                            float dy2 = metersPerDegreeLat * Double.valueOf(dlat).floatValue();
                            // Only nodes inside a 20 km square around the selected node are drawn,
                            // matching the 10 km reach of the grid.
                            if ((Math.abs(dx2) < 10000) && (Math.abs(dy2) < 10000)) {
                                int x1 = originX - (int)(dx2 * pixelsPerMeter);
                                int y1 = originY + (int)(dy2 * pixelsPerMeter);
                                ncolor = colorForName(n.getStatus().getNtrQuality());
                                if (ncolor == getResources().getColor(R.color.black)) {
                                    nodePaint.setColor(Color.WHITE);
                                    canvas.drawCircle(x1, y1, nodeRadius + 2, nodePaint);
                                }
                                nodePaint.setColor(ncolor);
                                canvas.drawCircle(x1, y1, nodeRadius, nodePaint);
                                canvas.drawText(n.getStatus().getAlias(), x1 + nodeRadius + 1, y1 - (nodeRadius / 2), textPaint);
                            }
                        }
                        catch (RuntimeException e) {
                            // Catching per node means a node whose position or null Double
                            // unboxing throws is logged and skipped, and the other nodes are still
                            // drawn.
                            Log.e("TARC-NetworkMapView", "Exception in drawing nodes:" + e.getMessage());
                        }
                    }
                }
            }
            else {
                // These settings stay on the shared textPaint until drawGrid resets the size and
                // the alignment.
                textPaint.setTextSize(20 * density);
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("Unable to display nodes - agent does not have a valid position.", viewWidth2 / 2, (viewHeight2 / 2) - 10, textPaint);
            }
        }
    }

    /**
     * Posts the first refresh and caches the screen density, which scales node radii and text
     * sizes.
     */
    protected void initialize(Context context) {
        handler.post(refreshTask);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        density = metrics.density;
        return;
    }

    @Override
    public void drawContent(Canvas canvas)
    {
        // Example: a 1080 by 1920 view gives 1.92 px per meter, so 1000 m covers the longer side.
        if ( viewWidth2 == 0 ) {
            viewWidth2 = getWidth();
            viewHeight2 = getHeight();
            if (viewWidth2 > viewHeight2 ) {
                pixelsPerMeter = viewWidth2 / 1000.0f;
            } else {
                pixelsPerMeter = viewHeight2 / 1000.0f;
            }
        }

        // The paints are built once. Text colour follows the theme preference when the context is
        // a MainActivity; otherwise the exception is ignored and textColor keeps its current
        // value.
        if (gridPaint == null)
        {
            gridPaint = new Paint();
            textPaint = new TextPaint();
            nodePaint = new Paint();

            gridPaint.setColor(Color.GRAY);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setStrokeWidth(3.0f);

            try {
                MainActivity activity = (MainActivity) getContext();
                if (activity.getThemePreference() == 1) {
                    textColor = getResources().getColor(R.color.darkest_gray);
                }
                else {
                    textColor = getResources().getColor(R.color.white);
                }
            }
            catch (Exception e) {

            }
            textPaint.setColor(textColor);
        }

        drawGrid(canvas);
        drawNodes(canvas);
    }

    protected void drawGrid(Canvas canvas)
    {
        int radiusInMeters = 125;

        // Text size is divided by scaleFactor so labels keep roughly the same on-screen size.
        float textSize = 14.0f / scaleFactor;
        textPaint.setTextSize(textSize * density);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // The axis cross reaches 10 km each way, the same range as the outer rings.
        int maxRadiusPx = (int)(10000.0f * pixelsPerMeter);
        canvas.drawLine(viewWidth2/ 2,viewHeight2/ 2 - (maxRadiusPx), viewWidth2/ 2,viewHeight2/ 2 + (maxRadiusPx) , gridPaint);
        canvas.drawLine(viewWidth2/ 2 - (maxRadiusPx),viewHeight2/ 2, viewWidth2/ 2 + (maxRadiusPx), viewHeight2/ 2 , gridPaint);

        // The center of the screen has been drawn but lets insert circles at
        //     250 m,500m,1km, 2.5km distances
        int threshold = 250;
        gridPaint.setStrokeWidth(3.0f);
        // Zoomed out, ring spacing grows as 250 / scaleFactor and snaps down to 250, 500, 1000 or
        // 2500 m. At scale 0.3 the raw 833 becomes 500, the inner ring is 250 m and the stroke is
        // 10 units.
        if (scaleFactor <= 1.0f) {
            threshold = (int)(threshold / scaleFactor);
            if (threshold > 5000) threshold = 5000;    // max threshold
            if (threshold >= 2500) threshold = 2500;
            else if (threshold >= 1000) threshold = 1000;
            else if (threshold >= 500) threshold = 500;
            else threshold = 250;
            radiusInMeters = threshold / 2;
            // set the stroke width
            int strokeWidth = (int) (3 / scaleFactor);
            gridPaint.setStrokeWidth(strokeWidth);
            Log.d("TARC-NetworkMapView", String.format("Threashold:%d, Stroke width:%d", threshold, strokeWidth));
        }
        else if ( scaleFactor > 4.0f ) {
            // Zoomed in past 4, the inner ring shrinks to 50 m; between 1 and 4 it stays at 125 m,
            // with 250 m spacing.
            radiusInMeters = 50;
        }
        int radius = (int)(radiusInMeters * pixelsPerMeter);
        canvas.drawCircle(viewWidth2 / 2, viewHeight2 / 2, radius, gridPaint);
        // Labels sit just right of each ring and just below the horizontal axis.
        canvas.drawText(Integer.toString(radiusInMeters) + "m", viewWidth2 / 2 + radius + 5, viewHeight2 / 2 + textSize + 1, textPaint);

        // Rings repeat every threshold meters out to 10 km, for example 20 rings at 500 m. The
        // cast applies to r before the multiply, so each ring is a whole multiple of the truncated
        // first radius.
        float r = threshold * pixelsPerMeter;
        for (int i= 1; i <= 10000 / threshold; ++i)
        {
            radius = (int) r * i;
            canvas.drawCircle(viewWidth2 / 2, viewHeight2/ 2, radius, gridPaint);
            canvas.drawText(Integer.toString(threshold * i)+ "m", viewWidth2 / 2 + radius + 5, viewHeight2 / 2 + textSize + 1, textPaint);
        }

        drawNodes(canvas);
    }

    /**
     * Takes effect only if called before the first draw, because the colour is copied into
     * textPaint once.
     */
    public void setTextColor(int color) { this.textColor = color; }
}
