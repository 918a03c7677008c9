/*
 * Robolectric tests of the media stream form, reached from a node's status screen. Each test logs
 * in and stores the main screen in main. openForm walks from the dashboard to the node's form, and
 * save taps Save and answers the confirmation. readRadio then reads the node's media and sensor
 * configuration back through the application's API, to check what was written. Tests that change a
 * node or inject a fault send "reset" and "fault ... off" in finally, so those commands always
 * follow the test.
 */
package com.galnono.tarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.model.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.MediaConfig;

/** Media stream configuration, node status -> Media stream. */
@RunWith(RobolectricTestRunner.class)
public class MediaConfigTest {
  @After
  public void closeSession() throws Exception {
    Radio.endSessions();
  }

  /**
   * Set by each test from Radio.login(). All the helpers read it.
   */
  private MainActivity main;

  @Test
  public void savesTheEditedStreamSettingsToTheNode() throws Exception {
    main = Radio.login();
    openForm("1002");
    // Reads all the text under the form's root view, in screen order, and checks it for the preset
    // H.264, quality, TTL, address, port and duration values of node 1002.
    String form = Radio.screenText(main.findViewById(R.id.spVideoCodec).getRootView());
    assertTrue(form, form.contains("H.264\nH.264 settings\n320x240, 15fps, 256kbps\nQuality of service\nHigh\n"
        + "Multicast TTL (0-255)\n8\n"));
    assertTrue(form, form.contains("239.1.1.2\nPort (even, 5000-65535)\n5004\nCapture duration\n5 min\n"));
    assertTrue(checked(R.id.cbTriggerA) && !checked(R.id.cbTriggerB));
    assertEquals("1 hour", ((Spinner) main.findViewById(R.id.spTriggerDuration)).getSelectedItem());

    // Codec spinner positions, as these tests use them: 0 is None, 1 is H.264 and 2 is M-JPEG.
    // Choosing M-JPEG must swap the H.264 section for the M-JPEG one.
    select(R.id.spVideoCodec, 2);
    assertEquals(View.GONE, main.findViewById(R.id.llH264).getVisibility());
    assertEquals(View.VISIBLE, main.findViewById(R.id.llMJpeg).getVisibility());
    select(R.id.spMjpegCaptureSize, 2);
    select(R.id.spMjpegUpdateInterval, 2);
    // Tapping the network row fills in a new address and port. These are checked only against a
    // pattern and the even, at-least-5000 rule, then reused in the saved JSON.
    main.findViewById(R.id.llNetworkPort).performClick();
    String address = text(R.id.etAddress);
    int port = Integer.parseInt(text(R.id.etPort));
    assertTrue(address, address.matches("22[4-9]\\.23\\d\\.\\d{1,3}\\.\\d{1,3}"));
    assertTrue(port >= 5000 && port % 2 == 0);
    ((SeekBar) main.findViewById(R.id.sbCaptureDuration)).setProgress(31);
    assertEquals("Continuous", text(R.id.tvCaptureDurationSetting));
    try {
      save(true);
      Radio.waitUntil(() -> "Settings Saved".equals(ShadowToast.getTextOfLatestToast()), 20000);
      Map<String, Object> radio = readRadio("1002");
      String media = String.valueOf(radio.get("media/configuration"));
      // The update interval is stored as a JSON string with an escaped slash, "1\/5".
      assertTrue(media, media.contains("\"codec\":\"M-JPEG\",\"capture_size\":\"320x240\",\"quality\":\"High\",\"update_interval\":\"1\\/5\""));
      assertTrue(media, media.contains("\"multicast_address\":\"" + address + "\",\"multicast_port\":" + port + ","));
      // Continuous capture is stored as the very large duration 1.8446744073709552E19. The
      // triggers list holds both the checked trigger and a timer.
      assertTrue(media, media.contains("\"triggers\":[\"trigger_0\",\"timer_0\"]") && media.contains("\"duration\":1.8446744073709552E19"));
      String sensor = String.valueOf(radio.get("sensor/configuration"));
      // The "1 hour" spinner value appears as 3600 in the sensor configuration, and trigger A as
      // enabled.
      assertTrue(sensor, sensor.contains("\"duration\":3600") && sensor.contains("\"trigger_0\":{\"enabled\":true"));
      assertFalse(main.isOverlayVisible());

      // Edited again on the same form and refused: the node keeps what was saved
      select(R.id.spVideoCodec, 1);
      // With the sensor write failing, a second save on the same form must report "Error Clearing
      // Stream". The node must keep the M-JPEG codec saved just before.
      Radio.send("fault sensor/configuration fail");
      save(true);
      Radio.waitUntil(() -> "Error Clearing Stream".equals(ShadowToast.getTextOfLatestToast()), 20000);
      assertEquals("M-JPEG", GalnoNoApplication.getNode("1002").getMediaConfig().getVideo().getCodec());
    } finally {
      Radio.send("fault sensor/configuration off");
      Radio.send("reset 1002");
    }
  }

  @Test
  public void fillsTheFormForTheNodeModelAndSavesH264() throws Exception {
    main = Radio.login();
    openForm("1003");
    assertEquals("M-JPEG", selected(R.id.spVideoCodec));
    assertEquals("640x480", selected(R.id.spMjpegCaptureSize));
    assertEquals("Medium", selected(R.id.spMjpegQuality));
    assertEquals("2", selected(R.id.spMjpegUpdateInterval));

    select(R.id.spVideoCodec, 1);
    assertEquals(View.VISIBLE, main.findViewById(R.id.llH264).getVisibility());
    Spinner h264 = main.findViewById(R.id.spH264Params);
    // The H.264 spinner offers seven presets. Position 6 is saved as capture_size 1280x720,
    // frame_rate 15 and bit_rate 1024000, that is 1024 kbps × 1000.
    assertEquals(7, h264.getCount());
    select(R.id.spH264Params, 6);
    assertEquals("1280x720, 15fps, 1024kbps", h264.getSelectedItem());
    ((SeekBar) main.findViewById(R.id.sbCaptureDuration)).setProgress(30);
    try {
      save(true);
      Radio.waitUntil(() -> "Settings Saved".equals(ShadowToast.getTextOfLatestToast()), 20000);
      String media = String.valueOf(readRadio("1003").get("media/configuration"));
      assertTrue(media, media.contains("\"video\":{\"codec\":\"H.264\",\"capture_size\":\"1280x720\",\"frame_rate\":15,\"bit_rate\":1024000"));
      // Going back and reopening the form rebuilds it from the saved node data, where the progress
      // 30 set before reads "31 min".
      main.getFragmentManager().popBackStackImmediate();
      main.findViewById(R.id.llMediaStatus).performClick();
      Radio.idle();
      assertEquals("31 min", text(R.id.tvCaptureDurationSetting));
    } finally {
      Radio.send("reset 1003");
    }
  }

  @Test
  public void refusesTtlAndPortOutOfRange() throws Exception {
    main = Radio.login();
    openForm("1002");
    // Each pair is a TTL and a port. 256 is above 255, the TTL is empty, 5005 is odd, 4998 is
    // below 5000 and 65536 is above 65535. Each must give the invalid-config toast.
    String[][] bad = {{"256", "5004"}, {"", "5004"}, {"8", "5005"}, {"8", "4998"}, {"8", "65536"}};
    for (String[] ttlPort : bad) {
      Dialog before = ShadowDialog.getLatestDialog();
      ((TextView) main.findViewById(R.id.etStreamTTL)).setText(ttlPort[0]);
      ((TextView) main.findViewById(R.id.etPort)).setText(ttlPort[1]);
      main.findViewById(R.id.btnOk).performClick();
      assertEquals(main.getString(R.string.error_invalid_config), ShadowToast.getTextOfLatestToast());
      // The latest dialog is the same object as before the tap, so no confirmation was opened.
      assertEquals(before, ShadowDialog.getLatestDialog());
      ShadowToast.reset();
    }
    ((TextView) main.findViewById(R.id.etStreamTTL)).setText("255");
    ((TextView) main.findViewById(R.id.etPort)).setText("65534");
    // The upper bounds 255 and 65534 pass validation. The confirmation opens and is answered with
    // Cancel, which must hide the overlay and show no toast.
    save(false);
    assertFalse(main.isOverlayVisible());
    assertNull(ShadowToast.getTextOfLatestToast());
    main.findViewById(R.id.btnOk).performClick();
    // Dismissing the confirmation by cancel() instead of a button must hide the overlay as well.
    ShadowDialog.getLatestDialog().cancel();
    Radio.idle();
    assertFalse(main.isOverlayVisible());
  }

  @Test
  public void clearingTheStreamSendsEmptySettingsAndTheFormOpensEmpty() throws Exception {
    main = Radio.login();
    openForm("1002");
    // None hides the H.264, M-JPEG, network and trigger sections. The confirmation must carry the
    // clearing warning.
    select(R.id.spVideoCodec, 0);
    for (int id : new int[] {R.id.llH264, R.id.llMJpeg, R.id.llNetwork, R.id.llStreamTrigger}) {
      assertEquals(View.GONE, main.findViewById(id).getVisibility());
    }
    try {
      String dialog = save(true);
      assertTrue(dialog, dialog.contains(main.getString(R.string.stream_warn_clearing)));
      Radio.waitUntil(() -> "Settings Saved".equals(ShadowToast.getTextOfLatestToast()), 20000);
      Map<String, Object> radio = readRadio("1002");
      // Clearing writes an empty media object, and a sensor configuration with idle_time 0 and no
      // timers. The node's cached timers become empty too.
      assertEquals("{}", String.valueOf(radio.get("media/configuration")));
      String sensor = String.valueOf(radio.get("sensor/configuration"));
      assertTrue(sensor, sensor.contains("\"idle_time\":0") && sensor.contains("\"timers\":[]"));
      assertTrue(GalnoNoApplication.getNode("1002").getSensorConfig().getTimers().isEmpty());

      main.getFragmentManager().popBackStackImmediate();
      Node node = GalnoNoApplication.getNode("1002");
      // After going back, the test waits until the node's media configuration has a null type.
      // Only then must the reopened form show None.
      Radio.waitUntil(() -> node.getMediaConfig() != null && node.getMediaConfig().getType() == null, 10000);
      main.findViewById(R.id.llMediaStatus).performClick();
      Radio.idle();
      assertEquals("None", selected(R.id.spVideoCodec));
    } finally {
      Radio.send("reset 1002");
    }
  }

  @Test
  public void aRefusedWriteEndsTheSaveChainAndKeepsTheNodeSettings() throws Exception {
    main = Radio.login();
    openForm("1002");
    // The node's configuration is captured before any save. After both failed saves, the node must
    // still hold an equal object, and the radio must still report H.264.
    MediaConfig before = GalnoNoApplication.getNode("1002").getMediaConfig();
    select(R.id.spVideoCodec, 2);
    try {
      // A failing sensor write stops the chain with "Error Clearing Stream". With only the media
      // write failing, it stops with "Error Saving Media". Either way the overlay must be hidden.
      Radio.send("fault sensor/configuration fail");
      save(true);
      Radio.waitUntil(() -> "Error Clearing Stream".equals(ShadowToast.getTextOfLatestToast()), 20000);
      assertFalse(main.isOverlayVisible());
      Radio.send("fault sensor/configuration off");
      Radio.send("fault media/configuration fail");
      save(true);
      Radio.waitUntil(() -> "Error Saving Media".equals(ShadowToast.getTextOfLatestToast()), 20000);
      assertFalse(main.isOverlayVisible());
      assertEquals(before, GalnoNoApplication.getNode("1002").getMediaConfig());
      assertTrue(String.valueOf(readRadio("1002").get("media/configuration")).contains("\"codec\":\"H.264\""));
    } finally {
      Radio.send("fault sensor/configuration off");
      Radio.send("fault media/configuration off");
      Radio.send("reset 1002");
    }
  }

  /** Dashboard node count (long press), the node's row, then Media stream on its status screen. */
  private void openForm(String nodeId) throws Exception {
    // The final toast reset means later waits only see toasts from the save that follows.
    Radio.waitUntil(() -> GalnoNoApplication.getActiveNodes().size() >= 4, 20000);
    main.findViewById(R.id.llNoOfNodes).performLongClick();
    // One-element array so that the lambda can keep the row it found.
    int[] row = {-1};
    Radio.waitUntil(() -> (row[0] = row(nodeId)) >= 0, 20000);
    ListView list = main.findViewById(R.id.lvNetworkNodes);
    list.performItemClick(list.getChildAt(row[0]), row[0], 0);
    Node node = GalnoNoApplication.getNode(nodeId);
    Radio.waitUntil(() -> node.getMediaConfig() != null && node.getSensorConfig() != null
        && main.findViewById(R.id.llMediaStatus).getVisibility() == View.VISIBLE, 20000);
    main.findViewById(R.id.llMediaStatus).performClick();
    Radio.waitUntil(() -> main.findViewById(R.id.spVideoCodec) != null, 5000);
    ShadowToast.reset();
  }

  private int row(String nodeId) {
    ListView list = main.findViewById(R.id.lvNetworkNodes);
    // The list may not exist yet, or may not have its rows. Then -1 is returned and the caller's
    // wait retries. Only the rows currently laid out are searched, by the node id tag.
    for (int i = 0; list != null && i < list.getChildCount(); i++) {
      if (nodeId.equals(list.getChildAt(i).getTag(R.string.node_id))) {
        return i;
      }
    }
    return -1;
  }

  /** Taps Save and answers the confirmation; returns the confirmation's text. */
  private String save(boolean yes) {
    main.findViewById(R.id.btnOk).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    String shown = Radio.screenText(dialog.getWindow().getDecorView());
    // The overlay must be showing while the confirmation is open.
    assertTrue(main.isOverlayVisible());
    dialog.findViewById(yes ? R.id.btnOk : R.id.btnCancel).performClick();
    return shown;
  }

  private Map<String, Object> readRadio(String nodeId) throws Exception {
    List<Map<String, Object>> got = new ArrayList<>();
    // Requests both configuration keys for the node. The first callback's map is returned after up
    // to 10 s. The result code is ignored.
    GalnoNoApplication.getApi().requestNodeInfo(
        new ArrayList<>(List.of("media/configuration", "sensor/configuration")),
        GalnoNoApplication.getNode(nodeId), (code, values) -> got.add(values));
    Radio.waitUntil(() -> !got.isEmpty(), 10000);
    return got.get(0);
  }

  private void select(int id, int position) {
    ((Spinner) main.findViewById(id)).setSelection(position);
    // Letting the looper run applies the selection's effects, such as which sections are visible,
    // before the caller checks them.
    Radio.idle();
  }

  private Object selected(int id) {
    return ((Spinner) main.findViewById(id)).getSelectedItem();
  }

  private boolean checked(int id) {
    return ((CheckBox) main.findViewById(id)).isChecked();
  }

  private String text(int id) {
    return ((TextView) main.findViewById(id)).getText().toString();
  }
}
