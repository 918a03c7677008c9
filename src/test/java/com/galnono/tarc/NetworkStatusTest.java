/*
 * Covers the node list screen, which opens from long presses on dashboard tiles. It checks the
 * text of the list page by page, navigation from a row to the player and to node status, ordering
 * by distance, a node dropping out, and stopping and starting streams through confirmation
 * dialogs. The static helpers are shared, and NetworkMapTest imports start. Every wait goes
 * through live, which sleeps in real time and advances the main looper by the same amount, so
 * replies arriving in the background and the app's timers both make progress. Tests that change
 * the radio put it back in finally blocks.
 */
package com.galnono.tarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.fragment.MediaPlayFragment;
import com.galnono.tarc.fragment.NodeStatusFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The network status list, reached by long-presses on the dashboard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class NetworkStatusTest {
  @After
  public void closeSession() throws Exception {
    Radio.endSessions();
  }

  /**
   * This is the fragment tag of the list screen. open, and the later lookups after navigating
   * back, both find the screen through it.
   */
  static final String TAG = "TARC-NetworkStatusFragt";

  /** Logs in and waits, as a user does, until the dashboard is filled and touchable. */
  static MainActivity start() throws Exception {
    MainActivity main = Radio.login();
    // The dashboard counts as ready once at least four nodes are active and the overlay is gone.
    // The 20 s limit covers login and the first rounds of polling.
    live(() -> GalnoNoApplication.getActiveNodes().size() >= 4 && !main.isOverlayVisible(), 20000);
    return main;
  }

  /** Long-presses a dashboard view and returns the view of the screen it opens under tag. */
  static View open(MainActivity main, int id, String tag) {
    main.findViewById(id).performLongClick();
    Radio.idle();
    // If the long press opened nothing under tag, findFragmentByTag returns null and the test
    // fails here with a NullPointerException.
    return main.getFragmentManager().findFragmentByTag(tag).getView();
  }

  /** Waits in real time with the app's clock running along, so its timed refreshes run too. */
  static void live(BooleanSupplier condition, long millis) throws InterruptedException {
    // The deadline is checked only after the condition fails. A condition that is already true
    // therefore returns at once, even with millis 0.
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(50);
      // Each round pairs 50 ms of real sleep with 50 ms of looper time. Over real time, tasks
      // posted with a delay become due just as they would on a device.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
  }

  /** Waits until the screen shows the expected text, then compares (so a failure shows both). */
  static void expect(String expected, Supplier<String> shown, long millis) throws InterruptedException {
    try {
      // On a timeout, the AssertionError from live is replaced by assertEquals, whose message
      // shows both the expected text and the text now shown. If the text happened to match just
      // after the deadline, the test passes.
      live(() -> expected.equals(shown.get()), millis);
    } catch (AssertionError e) {
      assertEquals(expected, shown.get());
    }
  }

  static View row(ListView list, String title) {
    // Only the list's current child views are searched, so a row that is scrolled out of view is
    // reported as missing.
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      if (((TextView) row.findViewById(R.id.tvTitle)).getText().toString().equals(title)) {
        return row;
      }
    }
    throw new AssertionError("no row " + title);
  }

  /** Long-presses a stream icon and answers the dialog with Yes; returns the dialog's question. */
  static String confirm(ListView list, String title, int icon) {
    row(list, title).findViewById(icon).performLongClick();
    Radio.idle();
    // The latest dialog is taken to be the confirmation the long press just opened.
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The question is read before Ok is pressed, because Ok can dismiss the dialog.
    String question = ((TextView) dialog.findViewById(R.id.tvText)).getText().toString();
    dialog.findViewById(R.id.btnOk).performClick();
    return question;
  }

  @Test
  public void pagesFilterTheNodesAndRowsOpenNodeStatusAndThePlayer() throws Exception {
    MainActivity main = start();
    View screen = open(main, R.id.llNoOfNodes, TAG);
    ListView list = screen.findViewById(R.id.lvNetworkNodes);
    // The first page shows each node's title and number, in title order.
    expect("Camera North\n57\nCommand Post\n41\nSensor East\n63\nViewer South\n300\n", () -> Radio.screenText(list), 10000);

    ((ViewPager) screen.findViewById(R.id.vpNodeListSort)).setCurrentItem(1);
    // Page 1 lists stream names. Nodes without a stream show No Streams, and Command Post has no
    // row on this page.
    expect("Camera North\nCamera North (video_id0)\nSensor East\nNo Streams\nViewer South\nNo Streams\n",
        () -> Radio.screenText(list), 10000);

    row(list, "Camera North").findViewById(R.id.ivVideoStream).performClick();
    Radio.idle();
    assertTrue(main.getFragmentManager().findFragmentByTag(MediaPlayFragment.TAG).isVisible());

    // The list is fetched again through its tag, since the ListView held earlier may no longer be
    // the one shown.
    main.onBackPressed();
    Radio.idle();
    ListView back = main.getFragmentManager().findFragmentByTag(TAG).getView().findViewById(R.id.lvNetworkNodes);
    live(() -> Radio.screenText(back).contains("Sensor East"), 10000);
    View sensor = row(back, "Sensor East");
    // The position passed is the child index, which equals the adapter position only while the
    // list is not scrolled.
    back.performItemClick(sensor, back.indexOfChild(sensor), 0);
    Radio.idle();
    NodeStatusFragment status = (NodeStatusFragment) main.getFragmentManager().findFragmentByTag("TARC-NodeStatusFragment");
    assertTrue(status.isVisible());
    // Sensor East is node 1003.
    assertEquals("1003", status.getNodeId());
  }

  @Test
  public void hopAndClosestPagesListTheRangedNodesNearestFirst() throws Exception {
    MainActivity main = start();
    View screen = open(main, R.id.llOneHopNetwork, TAG);
    ListView list = screen.findViewById(R.id.lvNetworkNodes);
    // This screen lists three nodes, each with an address.
    expect("Camera North\n10.1.0.57\nSensor East\n10.1.0.63\nViewer South\n10.1.1.44\n", () -> Radio.screenText(list), 10000);

    ((ViewPager) screen.findViewById(R.id.vpNodeListSort)).setCurrentItem(3);
    live(() -> Radio.screenText(list).contains("meters"), 10000);
    List<Integer> meters = new ArrayList<>();
    // Collects the distances in screen order. The pattern takes only whole numbers.
    Matcher m = Pattern.compile("(\\d+) meters").matcher(Radio.screenText(list));
    while (m.find()) {
      meters.add(Integer.valueOf(m.group(1)));
    }
    assertEquals(3, meters.size());
    // The check is for non-decreasing order, so equal distances are allowed.
    assertTrue(meters.toString(), meters.get(0) <= meters.get(1) && meters.get(1) <= meters.get(2));
    assertEquals("Camera North", ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());

    // The node is added back in finally even when the wait times out, so later tests still see
    // four nodes.
    try {
      Radio.send("remove 1003");
      // Success means two rows remain and none of them is Sensor East.
      live(() -> list.getChildCount() == 2 && !Radio.screenText(list).contains("Sensor East"), 10000);
    } finally {
      Radio.send("add 1003");
    }
  }

  @Test
  public void longPressStopsAndStartsAStreamAndShowsTheErrorCode() throws Exception {
    MainActivity main = start();
    View screen = open(main, R.id.llActiveStreams, TAG);
    ListView list = screen.findViewById(R.id.lvNetworkNodes);
    // Opened from the active streams tile, the screen starts on page 1, the streams page.
    assertEquals(1, ((ViewPager) screen.findViewById(R.id.vpNodeListSort)).getCurrentItem());
    Supplier<String> camera = () -> ((TextView) row(list, "Camera North").findViewById(R.id.tvSubtitle)).getText().toString();
    // Camera North must show its running stream before it is long-pressed. Otherwise the first
    // question would be the start question.
    live(() -> list.getChildCount() == 3 && camera.get().equals("Camera North (video_id0)"), 10000);
    try {
      assertEquals("Stop this stream?", confirm(list, "Camera North", R.id.ivVideoStream));
      expect("No Streams", camera, 10000);
      assertEquals("Start this stream?", confirm(list, "Camera North", R.id.ivVideoStream));
      expect("Camera North (video_id0)", camera, 10000);
    } finally {
      // Node 1002's stream is switched on again whatever happened above, so the audio case and
      // later tests start with it running.
      Radio.send("stream 1002 on");
    }

    // Viewer South has an audio source but no such stream on the radio: the radio answers 404.
    confirm(list, "Viewer South", R.id.ivAudioStream);
    // String.valueOf turns a missing toast into "null", so contains never throws while waiting.
    live(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("(status"), 10000);
    assertEquals("Could not read the node information (status 404)", ShadowToast.getTextOfLatestToast());
  }
}
