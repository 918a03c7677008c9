/*
 * Checks the network map by drawing it into a bitmap and finding each node from the average
 * position of the pixels in its exact colour. Zoom and pan are driven by multi-finger touch events
 * built by hand. The single test turns the map on through the DISPLAY_NETWORK_MAP preference
 * before start creates the activity. It then pinches in twice, drags, opens the full-screen map by
 * long press, and comes back to check that the dashboard map kept its pan. spots, touch and
 * pinchIn are static package helpers, so other tests can use them.
 */
package com.galnono.tarc;

import static com.galnono.tarc.NetworkStatusTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.galnono.tarc.activity.MainActivity;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The network map on the dashboard's map layout and on its own screen, zoomed and panned by touch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkMapTest {
  @After
  public void closeSession() throws Exception {
    Radio.endSessions();
  }

  /** Node colours by NTR quality: Green (Command Post, Camera North), Yellow (Sensor East), Blue (Viewer South). */
  static final int GREEN = 0xFF43A047, YELLOW = 0xFFFDD835, BLUE = 0xFF1E88E5;

  /** Draws the view as the screen would and returns the centre of the pixels of each colour (-1 if none). */
  static int[] spots(View map) {
    // ARGB_8888 keeps full 8-bit channels, so node pixels can be compared to the colour constants
    // with ==. Blended edge pixels match none of them and are simply not counted.
    Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
    map.draw(new Canvas(bitmap));
    map.draw(new Canvas(bitmap));
    // The result holds x, y pairs: GREEN at 0 and 1, YELLOW at 2 and 3, BLUE at 4 and 5.
    int[] spots = new int[6];
    int[] colours = {GREEN, YELLOW, BLUE};
    for (int c = 0; c < 3; c++) {
      // The sums are long because adding up the x or y of every matching pixel on a large view can
      // go past the int range.
      long n = 0, x = 0, y = 0;
      for (int j = 0; j < bitmap.getHeight(); j++) {
        for (int i = 0; i < bitmap.getWidth(); i++) {
          if (bitmap.getPixel(i, j) == colours[c]) {
            n++;
            x += i;
            y += j;
          }
        }
      }
      // Integer division truncates the centroid: matches at x = 10 and 13 give 23 / 2 = 11. When
      // no pixel matches, the result is -1, so a caller can assert that a node is off screen.
      spots[2 * c] = n == 0 ? -1 : (int) (x / n);
      spots[2 * c + 1] = n == 0 ? -1 : (int) (y / n);
    }
    return spots;
  }

  /** One touch event with a finger at each x, y pair. */
  static void touch(View view, int action, float... xy) {
    // xy holds x0, y0, x1, y1 and so on. An odd trailing value is ignored, because n rounds down.
    int n = xy.length / 2;
    MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      fingers[i] = new MotionEvent.PointerProperties();
      // Pointer ids follow the array index, so the second finger is always id 1. This matches the
      // pointer index that pinchIn puts into ACTION_POINTER_DOWN and ACTION_POINTER_UP.
      fingers[i].id = i;
      fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      at[i] = new MotionEvent.PointerCoords();
      at[i].x = xy[2 * i];
      at[i].y = xy[2 * i + 1];
      at[i].pressure = 1;
      at[i].size = 1;
    }
    // Down time and event time are the same instant. The remaining arguments give a precision of 1
    // and zero for meta state, buttons, device, edge flags, source and flags.
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  static void pinchIn(View map, float x, float y) {
    // The pointer index sits in the upper bits of the action code. Shifting 1 into place marks the
    // finger at index 1 as the one going down or up.
    int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    // The fingers start 560 px apart, straight above and below (x, y). They close in 20 px steps
    // until they are 200 px apart, so the focus of the pinch stays at (x, y).
    touch(map, MotionEvent.ACTION_DOWN, x, y - 280);
    touch(map, MotionEvent.ACTION_POINTER_DOWN | second, x, y - 280, x, y + 280);
    // Nine moves, with d = 260, 240, ... down to 100.
    for (int d = 260; d >= 100; d -= 20) {
      touch(map, MotionEvent.ACTION_MOVE, x, y - d, x, y + d);
    }
    touch(map, MotionEvent.ACTION_POINTER_UP | second, x, y - 100, x, y + 100);
    touch(map, MotionEvent.ACTION_UP, x, y - 100);
  }

  @Test
  public void drawsTheNodesAroundTheLocalNodeZoomsPansAndKeepsTheView() throws Exception {
    // commit writes synchronously, unlike apply, so the setting is already stored when start
    // creates the activity.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("DISPLAY_NETWORK_MAP", true).commit();
    MainActivity main = start();
    View map = main.findViewById(R.id.vDashboardNetworkMap);
    // This is the centre of the map in the view's own coordinates, which are the coordinates spots
    // measures in.
    int cx = map.getWidth() / 2, cy = map.getHeight() / 2;
    // At the first zoom the view spans 1 km: only the local node shows, at the centre.
    int[] spots = spots(map);
    // A 2 px tolerance allows for the truncated centroid.
    assertTrue(Math.abs(spots[0] - cx) <= 2 && Math.abs(spots[1] - cy) <= 2);
    // spots[2] and spots[4] are the x values of Yellow and Blue. -1 means no pixel of that colour
    // was drawn.
    assertEquals(-1, spots[2]);
    assertEquals(-1, spots[4]);

    // The east and south nodes are expected to be on screen only after both pinches.
    pinchIn(map, cx, cy);
    pinchIn(map, cx, cy);
    spots = spots(map);
    // East means more than 20 px right of centre, and further right than the node is above or
    // below the horizontal axis.
    assertTrue("Sensor East lies east", spots[2] - cx > 20 && Math.abs(spots[3] - cy) < spots[2] - cx);
    assertTrue("Viewer South lies south", spots[5] - cy > 20 && Math.abs(spots[4] - cx) < spots[5] - cy);

    // A move at the down point comes before the real drag, which is +40 in x and +30 in y.
    touch(map, MotionEvent.ACTION_DOWN, 100, 100);
    touch(map, MotionEvent.ACTION_MOVE, 100, 100);
    touch(map, MotionEvent.ACTION_MOVE, 140, 130);
    touch(map, MotionEvent.ACTION_UP, 140, 130);
    int[] panned = spots(map);
    // Every node should shift by the drag: x values (even indices) by 40 and y values (odd
    // indices) by 30, within 3 px.
    for (int i = 0; i < 6; i++) {
      assertEquals(spots[i] + (i % 2 == 0 ? 40 : 30), panned[i], 3);
    }

    // The full-screen map opens with the local node drawn centred again, not with the pan left on
    // the dashboard map.
    main.findViewById(R.id.btnNetworkMapNav).performLongClick();
    Radio.idle();
    View full = main.findViewById(R.id.vNetworkMap);
    int[] fullSpots = spots(full);
    assertTrue(Math.abs(fullSpots[0] - full.getWidth() / 2) <= 2 && Math.abs(fullSpots[1] - full.getHeight() / 2) <= 2);

    // Nodes keep moving a little. Back (the platform pops the back stack; Robolectric's Activity.onBackPressed finishes instead).
    main.getFragmentManager().popBackStackImmediate();
    Radio.idle();
    // The dashboard map is looked up again instead of reusing map, because returning to the
    // dashboard may have built a new view.
    int[] back = spots(main.findViewById(R.id.vDashboardNetworkMap));
    for (int i = 0; i < 6; i++) {
      // A 3 px tolerance absorbs the small movements of the nodes between draws.
      assertEquals("the map is shown as it was left", panned[i], back[i], 3);
    }
    // The flag is cleared, then the main looper runs 11 s ahead. If the full-screen map had asked
    // for a redraw in that time, the flag would be set again.
    shadowOf(full).clearWasInvalidated();
    ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
    assertFalse("the map left behind stops redrawing", shadowOf(full).wasInvalidated());
  }
}
