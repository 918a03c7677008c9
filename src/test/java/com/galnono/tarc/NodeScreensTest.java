/*
 * Exercises the node status, node configuration, Wi-Fi configuration and wideband screens end to
 * end. Each test logs in, reaches a screen as a user would, edits fields and saves through
 * confirmation dialogs. It then checks the toast and the values read back from the app's node
 * model or from the radio itself. The field main holds the current activity. It is set by login,
 * directly or inside openFromList, openLocalConfig or openLocalNetworkConfig, so one of these must
 * run before any other helper. Faults are switched on with fault, and every change to the radio is
 * undone in finally, so the next test sees the starting state.
 */
package com.galnono.tarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.fragment.CoTFragment;
import com.galnono.tarc.fragment.MediaConfigFragment;
import com.galnono.tarc.fragment.NodeConfigFragment;
import com.galnono.tarc.fragment.NodeNetworkConfigFragment;
import com.galnono.tarc.fragment.NodeStatusFragment;
import com.galnono.tarc.fragment.WidebandConfigDetailsFragment;
import com.galnono.tarc.fragment.WidebandConfigFragment;
import com.galnono.tarc.model.Node;
import com.galnono.tarc.model.NodeStatus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Node status, node configuration, node Wi-Fi configuration and wideband, against the radio. */
@RunWith(RobolectricTestRunner.class)
public class NodeScreensTest {
  @After
  public void closeSession() throws Exception {
    Radio.endSessions();
  }

  /**
   * null until the test logs in. Every helper except fault reads it.
   */
  private MainActivity main;

  // ---- node status

  @Test
  public void statusOfAVideoNodeShowsItsFieldsMediaAndOpensEachConfigScreen() throws Exception {
    // Node 1002 is Camera North, the node with video.
    openFromList("1002");
    // The codec field fills last among the media values. Waiting for it means the screen text read
    // next is complete.
    waitText(R.id.tvVideoCodec, "H.264");
    // Each expected value is checked with a trailing newline, so it must end a line. For example,
    // "57\n" is not found inside a longer line ending in "576".
    String screen = Radio.screenText(main.findViewById(R.id.flContainer));
    for (String s : new String[] {"Camera North", "57", "TW-400", "a-f-G-U-C", "76%", "TSM Wideband A",
        "1001", "TARC1002", "radio-1002", "Yes", "255.255.0.0", "239.1.1.2:5004",
        "Network TTL - 8\nVideo Stream - 320x240\nAudio Stream - AAC"}) {
      assertTrue(s, screen.contains(s + "\n"));
    }
    assertEquals("2", text(R.id.tvVoiceChannel));
    // The coordinates are matched by pattern, because the digits after the first two decimals
    // change as the node moves.
    assertTrue(text(R.id.tvGps).matches("47\\.38\\d+, 8\\.54\\d+"));
    // tiles[i] must open screens[i]. After each one, the test pops back, waits for node status,
    // and waits for the model text, so the next tile is clicked on a filled screen.
    int[] tiles = {R.id.llConfig, R.id.llWideband, R.id.llMediaStatus, R.id.llNetworkStatusWrapper};
    Class<?>[] screens = {NodeConfigFragment.class, WidebandConfigFragment.class, MediaConfigFragment.class,
        NodeNetworkConfigFragment.class};
    for (int i = 0; i < tiles.length; i++) {
      main.findViewById(tiles[i]).performClick();
      waitFor(screens[i]);
      back();
      waitFor(NodeStatusFragment.class);
      waitText(R.id.tvModel, "TW-400");
    }
  }

  @Test
  public void statusOfTheLocalNodeFromTheDashboardHasNoMediaSection() throws Exception {
    main = Radio.login();
    // A long press on the location tile opens the status of the local node.
    main.findViewById(R.id.llLocation).performLongClick();
    waitText(R.id.tvModel, "TW-850-01");
    waitText(R.id.tvAlias, "Command Post");
    assertEquals(View.GONE, main.findViewById(R.id.llMediaStatus).getVisibility());
    assertEquals(main.getString(R.string.streaming_not_available), text(R.id.tvMediaCapable));
  }

  @Test
  public void zeroizedNodeShowsTheNoticeInsteadOfAnyConfigScreen() throws Exception {
    // Zeroize is switched on before the list is opened. finally switches it off even if an
    // assertion fails.
    Radio.send("zeroize 1003 on");
    try {
      openFromList("1003");
      // The tile clicks depend on the app having seen the zeroized flag, so the test waits for
      // that flag before clicking.
      Radio.waitUntil(() -> GalnoNoApplication.getNode("1003").getStatus().isZeroized(), 10000);
      for (int tile : new int[] {R.id.llConfig, R.id.llWideband, R.id.llMediaStatus, R.id.llNetworkStatusWrapper}) {
        main.findViewById(tile).performClick();
        Radio.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.dialog_zerioized), ((TextView) dialog.findViewById(R.id.tvText)).getText().toString());
        dialog.findViewById(R.id.btnOk).performClick();
        // Ok only closes the notice. Node status stays on screen, and no config screen opens.
        assertTrue(shown() instanceof NodeStatusFragment);
      }
    } finally {
      Radio.send("zeroize 1003 off");
    }
  }

  @Test
  public void configAndNetworkTilesWaitForTheModel() throws Exception {
    // With the model number stalled, the tiles that need the model refuse and show the
    // wait_for_data toast.
    fault("device/model_number stall");
    try {
      openFromList("1003");
      for (int tile : new int[] {R.id.llConfig, R.id.llNetworkStatusWrapper}) {
        // The toast is reset so the assertion sees this tile's toast, not the previous one.
        ShadowToast.reset();
        main.findViewById(tile).performClick();
        Radio.idle();
        assertEquals(main.getString(R.string.wait_for_data), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof NodeStatusFragment);
      }
    } finally {
      fault("device/model_number off");
    }
  }

  // ---- node configuration

  @Test
  public void configurationOfANodeIsWrittenToIt() throws Exception {
    try {
      openFromList("1003");
      // Waiting for the model text confirms that status has its data before the config tile is
      // clicked.
      openConfig(R.id.llConfig, "TW-550-01");
      waitFor(NodeConfigFragment.class);
      assertEquals("Sensor East", ((EditText) main.findViewById(R.id.etAlias)).getText().toString());
      main.findViewById(R.id.ivCoTChooser).performClick();
      waitFor(CoTFragment.class);
      ((Spinner) main.findViewById(R.id.spAffiliation)).setSelection(1);
      ((EditText) main.findViewById(R.id.etCotSearch)).setText("armor track");
      ListView symbols = main.findViewById(R.id.lvCotSubtypes);
      // The search text narrows the symbols to one match.
      Radio.waitUntil(() -> symbols.getChildCount() == 1, 5000);
      assertEquals("G-U-C-A-T", ((TextView) symbols.getChildAt(0).findViewById(R.id.tvMatch)).getText().toString());
      symbols.performItemClick(symbols.getChildAt(0), 0, 0);
      waitFor(NodeConfigFragment.class);
      // The field receives the affiliation chosen at spinner position 1, joined to the matched
      // symbol: a-h-G-U-C-A-T.
      assertEquals("a-h-G-U-C-A-T", ((EditText) main.findViewById(R.id.etCoT)).getText().toString());
      ((EditText) main.findViewById(R.id.etAlias)).setText("Sensor South");
      // A change of operations mode is what brings up the reboot_operations dialog checked below.
      select(R.id.spOperations, "Manet");
      ((CheckBox) main.findViewById(R.id.cbCommandNode)).setChecked(true);
      select(R.id.spCommandNode, "Priority 2");
      select(R.id.spGPS, "Off");
      select(R.id.spVolume, "7");
      // The label "5" is read back below as "4", so the stored voice channel is one less than the
      // label shown.
      select(R.id.spVoiceChannel, "5");
      select(R.id.spHeadset, "Ear Bud");
      ((CheckBox) main.findViewById(R.id.cbNetworkAudibles)).setChecked(false);
      select(R.id.spMinPLISource, "Network Estimated");
      main.findViewById(R.id.btnSave).performClick();
      Radio.idle();
      Dialog reboot = ShadowDialog.getLatestDialog();
      assertEquals(main.getString(R.string.dialog_confirm_reboot_operations), ((TextView) reboot.findViewById(R.id.tvText)).getText().toString());
      reboot.findViewById(R.id.btnOk).performClick();
      // The node_updated toast marks success, after which the app returns to node status.
      Radio.waitUntil(() -> main.getString(R.string.node_updated).equals(ShadowToast.getTextOfLatestToast()), 10000);
      waitFor(NodeStatusFragment.class);
      NodeStatus s = GalnoNoApplication.getNode("1003").getStatus();
      // The new values arrive through later polls. All of them are awaited together before the
      // rest are asserted.
      Radio.waitUntil(() -> "Sensor South".equals(s.getAlias()) && "manet".equals(s.getOperationalMode())
          && "a-h-G-U-C-A-T".equals(s.getCoTSymbol()) && "4".equals(s.getVoiceChannel()), 10000);
      assertEquals(2, s.getCommandPriority());
      assertFalse(s.isGpsPowered());
      assertEquals(7, s.getAudioVolume());
      // Labels are stored in other forms: Ear Bud becomes ear-bud, Network Estimated becomes
      // NetworkEstimated and Priority 2 becomes 2.
      assertEquals("ear-bud", s.getHeadset());
      assertFalse(s.isNetworkAudiblesOn());
      assertEquals("NetworkEstimated", s.getMinGpsSource());
    } finally {
      // reset puts node 1003 back for later tests.
      Radio.send("reset 1003");
    }
  }

  @Test
  public void invalidOrUnchangedConfigurationIsNotSent() throws Exception {
    openLocalConfig();
    EditText alias = main.findViewById(R.id.etAlias);
    EditText cot = main.findViewById(R.id.etCoT);
    // Each case is an alias, a CoT and the resource name of the expected error. The end of the
    // name decides which field must carry the error.
    String[][] cases = {{"", "a-f-G-U-C-I", "empty_alias"}, {"Post#1", "a-f-G-U-C-I", "invalid_alias"},
        {"Command Post", " ", "empty_cot"}, {"Command Post", "a-f-", "invalid_cot"}, {"Command Post", "a-f-G-1", "invalid_cot"}};
    for (String[] c : cases) {
      // The previous case's errors are cleared, so each assertion sees only this save's error.
      alias.setError(null);
      cot.setError(null);
      alias.setText(c[0]);
      cot.setText(c[1]);
      main.findViewById(R.id.btnSave).performClick();
      // getIdentifier looks the string up by name. A name that does not exist gives 0, and
      // getString then throws.
      int message = main.getResources().getIdentifier(c[2], "string", main.getPackageName());
      EditText field = c[2].endsWith("alias") ? alias : cot;
      assertEquals(c[2], main.getString(message), String.valueOf(field.getError()));
    }
    // The alias is still Command Post from the last case, and the CoT is valid again. Save must
    // send nothing: no toast, no dialog and the same screen. The sleep leaves a second for any
    // stray send to show up.
    cot.setText("a-f-G-U-C-I");
    main.findViewById(R.id.btnSave).performClick();
    Thread.sleep(1000);
    Radio.idle();
    assertNull(ShadowToast.getTextOfLatestToast());
    assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    assertTrue(shown() instanceof NodeConfigFragment);
  }

  @Test
  public void saveSendsNothingOnNoAndReportsARefusedWrite() throws Exception {
    openLocalConfig();
    // Choosing Edge on the local node brings up the agent-reboot question.
    select(R.id.spOperations, "Edge");
    main.findViewById(R.id.btnSave).performClick();
    Radio.idle();
    Dialog reboot = ShadowDialog.getLatestDialog();
    assertEquals(main.getString(R.string.dialog_confirm_reboot_agent), ((TextView) reboot.findViewById(R.id.tvText)).getText().toString());
    // After Cancel, nothing may be sent.
    reboot.findViewById(R.id.btnCancel).performClick();
    Node node = GalnoNoApplication.getNode("1001");
    // A newer checkin proves the node was polled after the cancel, so the manet read next is fresh
    // data and not stale.
    long seen = node.getLastCheckin().getTime();
    Radio.waitUntil(() -> node.getLastCheckin().getTime() > seen, 10000);
    assertEquals("manet", node.getStatus().getOperationalMode());
    assertNull(ShadowToast.getTextOfLatestToast());

    // Writing the alias is made to fail. No dialog is answered here, because the mode is back to
    // the node's manet and only the alias changes.
    fault("networking/alias fail");
    try {
      select(R.id.spOperations, "Manet");
      ((EditText) main.findViewById(R.id.etAlias)).setText("Command Post 2");
      main.findViewById(R.id.btnSave).performClick();
      Radio.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
      assertEquals(main.getString(R.string.error_updating_node), ShadowToast.getTextOfLatestToast());
    } finally {
      fault("networking/alias off");
    }
  }

  @Test
  public void rekeyRequestPublishesTheKeyPetition() throws Exception {
    openLocalConfig();
    main.findViewById(R.id.btnRekey).performClick();
    Radio.idle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("Rekey this Node?", ((TextView) dialog.findViewById(R.id.tvText)).getText().toString());
    dialog.findViewById(R.id.btnOk).performClick();
    // Ok closes the dialog at once. The petition's result arrives later as a notification.
    assertFalse(dialog.isShowing());
    // The radio answers the petition with key material, which the service posts as a notice.
    NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    Radio.waitUntil(() -> shadowOf(notices).getNotification(129210) != null, 10000);
  }

  @Test
  public void aNodeThatLeftTheNetworkIsNeitherSavedNorRekeyed() throws Exception {
    try {
      openFromList("1003");
      openConfig(R.id.llConfig, "TW-550-01");
      waitFor(NodeConfigFragment.class);
      // The node leaves while its config screen is open. Save and Rekey must then refuse with a
      // toast and open no dialog.
      Radio.send("remove 1003");
      Radio.waitUntil(() -> GalnoNoApplication.getNode("1003").isDeleted(), 10000);
      ((EditText) main.findViewById(R.id.etAlias)).setText("Gone");
      main.findViewById(R.id.btnSave).performClick();
      assertEquals("Unable to save configuration. Node Sensor East is no longer in the network. Navigate back to node list to continue.",
          ShadowToast.getTextOfLatestToast());
      main.findViewById(R.id.btnRekey).performClick();
      assertEquals(main.getString(R.string.error_accessing_node), ShadowToast.getTextOfLatestToast());
      assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    } finally {
      Radio.send("add 1003");
    }
  }

  // ---- node Wi-Fi configuration

  @Test
  public void wifiSettingsAreWrittenToTheNode() throws Exception {
    try {
      openFromList("1003");
      openConfig(R.id.llNetworkStatusWrapper, "TW-550-01");
      waitFor(NodeNetworkConfigFragment.class);
      // The fields start with the node's values: SSID TARC1003 and channel 6.
      assertEquals("TARC1003", ((EditText) main.findViewById(R.id.etWifiSsid)).getText().toString());
      assertEquals("6", ((Spinner) main.findViewById(R.id.spWifiChannel)).getSelectedItem());
      ((EditText) main.findViewById(R.id.etWifiSsid)).setText(" Field3 ");
      ((EditText) main.findViewById(R.id.etWifiPassword)).setText("new pass 3");
      select(R.id.spWifiChannel, "11");
      select(R.id.spWifiBroadcasting, "Off");
      // The SSID was typed with surrounding spaces. The radio later reports Field3, so the value
      // is trimmed before it is sent.
      main.findViewById(R.id.btnSave).performClick();
      Radio.idle();
      Dialog reboot = ShadowDialog.getLatestDialog();
      assertEquals(main.getString(R.string.dialog_confirm_reboot), ((TextView) reboot.findViewById(R.id.tvText)).getText().toString());
      reboot.findViewById(R.id.btnOk).performClick();
      Radio.waitUntil(() -> main.getString(R.string.node_updated).equals(ShadowToast.getTextOfLatestToast()), 10000);
      waitFor(NodeStatusFragment.class);
      // The values are read from the radio, not from the app's model, so the check covers what was
      // actually written.
      JSONObject wifi = new JSONObject(String.valueOf(read("1003", "device/wifi/configuration")));
      assertEquals("Field3", wifi.getString("ssid"));
      assertEquals("new pass 3", wifi.getString("wpa_passphrase"));
      assertEquals(11, wifi.getInt("channel"));
      assertFalse(wifi.getBoolean("ssid_broadcast"));
    } finally {
      Radio.send("reset 1003");
    }
  }

  @Test
  public void invalidOrUnchangedWifiSettingsAreNotSent() throws Exception {
    openLocalNetworkConfig();
    EditText ssid = main.findViewById(R.id.etWifiSsid);
    EditText password = main.findViewById(R.id.etWifiPassword);
    // Each case is an SSID, a password and the expected error's resource name. Names containing
    // "ssid" belong on the SSID field. Passwords of 7 and 65 characters are rejected for length,
    // while radio-1001 (10 characters) is accepted.
    String[][] cases = {{"", "radio-1001", "wifi_ssid_empty"}, {"TARC 1001", "radio-1001", "wifi_ssid_match"},
        {"TARC1001", " ", "wifi_password_empty"}, {"TARC1001", "seven77", "wifi_password_length"},
        {"TARC1001", "x".repeat(65), "wifi_password_length"}, {"TARC1001", "radio#1001", "wifi_password_match"}};
    for (String[] c : cases) {
      ssid.setError(null);
      password.setError(null);
      ssid.setText(c[0]);
      password.setText(c[1]);
      main.findViewById(R.id.btnSave).performClick();
      int message = main.getResources().getIdentifier(c[2], "string", main.getPackageName());
      EditText field = c[2].contains("ssid") ? ssid : password;
      assertEquals(c[2], main.getString(message), String.valueOf(field.getError()));
    }
    // SSID TARC1001 with password radio-1001 counts as unchanged, so save must open no dialog and
    // stay on the screen.
    password.setText("radio-1001");
    main.findViewById(R.id.btnSave).performClick();
    Radio.idle();
    assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    assertTrue(shown() instanceof NodeNetworkConfigFragment);
  }

  @Test
  public void wifiSettingsAreKeptOnNoAndOnAnError() throws Exception {
    openLocalNetworkConfig();
    Node node = GalnoNoApplication.getNode("1001");
    ((EditText) main.findViewById(R.id.etWifiSsid)).setText("Other1");
    main.findViewById(R.id.btnSave).performClick();
    Radio.idle();
    Dialog reboot = ShadowDialog.getLatestDialog();
    assertEquals(main.getString(R.string.dialog_confirm_reboot_agent), ((TextView) reboot.findViewById(R.id.tvText)).getText().toString());
    // While the dialog is open, the node's settings already hold the typed SSID. Cancel must put
    // TARC1001 back.
    assertEquals("Other1", node.getWifiSettings().getSsid());
    reboot.findViewById(R.id.btnCancel).performClick();
    assertEquals("TARC1001", node.getWifiSettings().getSsid());
    main.findViewById(R.id.btnSave).performClick();
    // Dismissing with cancel(), without pressing a button, must also restore the SSID.
    ShadowDialog.getLatestDialog().cancel();
    Radio.idle();
    assertEquals("TARC1001", node.getWifiSettings().getSsid());

    // With the write failing, Ok ends in the error toast, the old SSID is kept, and node status is
    // shown again.
    fault("device/wifi/configuration fail");
    try {
      main.findViewById(R.id.btnSave).performClick();
      Radio.idle();
      ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
      Radio.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
      assertEquals(main.getString(R.string.error_updating_node), ShadowToast.getTextOfLatestToast());
      assertEquals("TARC1001", node.getWifiSettings().getSsid());
      waitFor(NodeStatusFragment.class);
    } finally {
      fault("device/wifi/configuration off");
    }
  }

  // ---- wideband

  @Test
  public void widebandLoadsAreListedDetailedAndApplied() throws Exception {
    try {
      openFromList("1002");
      // The active load is awaited first, so its name can be compared with the wideband screen.
      waitText(R.id.tvActiveWideband, "TSM Wideband A");
      main.findViewById(R.id.llWideband).performClick();
      waitFor(WidebandConfigFragment.class);
      ListView loads = main.findViewById(R.id.dlvWidebands);
      Radio.waitUntil(() -> loads.getChildCount() == 2, 10000);
      // The main screen is paused and resumed while the loads are listed. The screen must come
      // back without the overlay and with its fields still filled.
      Radio.mainScreen.pause().resume();
      Radio.waitUntil(() -> !main.isOverlayVisible(), 10000);
      assertEquals("TSM", text(R.id.tvWaveForm));
      assertEquals("TSM Wideband A", text(R.id.tvWideBand));
      assertTrue(Radio.screenText(loads.getChildAt(1)).startsWith("TSM Wideband B\n"));
      // Row 1 is TSM Wideband B. Both the position and the id passed are 1.
      loads.performItemClick(loads.getChildAt(1), 1, 1);
      waitFor(WidebandConfigDetailsFragment.class);
      waitText(R.id.tvSelectedWb, "TSM Wideband B");
      assertEquals("10000000", text(R.id.tvBandWidth));
      assertEquals("1375000000", text(R.id.tvCenterFrequency));
      assertEquals("KS-2", text(R.id.tvComsec));
      assertEquals("0", text(R.id.tvDefaultVoiceChannel));
      assertEquals("4.8 Mbps", text(R.id.tvDataRate));
      assertEquals("Low", text(R.id.tvTransmitPower));
      assertEquals("CMD-1\nCMD-2\nCMD-3", text(R.id.tvCommandNetwork));
      assertTrue(text(R.id.tvVoiceChannels).startsWith("voice: VC 1 TTL: 3\n"));
      assertTrue(text(R.id.tvVoiceChannels).endsWith("\ndata: VC 8 TTL: 3"));
      main.findViewById(R.id.btnApplyWideband).performClick();
      Radio.idle();
      Dialog confirm = ShadowDialog.getLatestDialog();
      assertEquals("Change to Wideband: TSM Wideband B", ((TextView) confirm.findViewById(R.id.tvText)).getText().toString());
      confirm.findViewById(R.id.btnOk).performClick();
      Radio.waitUntil(() -> main.getString(R.string.wideband_changed).equals(ShadowToast.getTextOfLatestToast()), 10000);
      // Two pops: from the details back to the list, then back to node status.
      back();
      back();
      waitFor(NodeStatusFragment.class);
      waitText(R.id.tvActiveWideband, "TSM Wideband B");
    } finally {
      Radio.send("reset 1002");
    }
  }

  @Test
  public void widebandChangeReportsARefusalAndANodeOnANewNetwork() throws Exception {
    openFromList("1002");
    main.findViewById(R.id.llWideband).performClick();
    waitFor(WidebandConfigFragment.class);
    ListView loads = main.findViewById(R.id.dlvWidebands);
    Radio.waitUntil(() -> loads.getChildCount() == 2, 10000);
    loads.performItemClick(loads.getChildAt(0), 0, 0);
    waitFor(WidebandConfigDetailsFragment.class);
    // Each case pairs a fault mode for the active-load write with the toast it should give. fail
    // gives failed_wide_band_change, and stall gives wideband_changed_new_network.
    String[][] cases = {{"fail", main.getString(R.string.failed_wide_band_change)},
        {"stall", main.getString(R.string.wideband_changed_new_network)}};
    for (String[] c : cases) {
      fault("tww/configuration/active_load/index " + c[0]);
      try {
        ShadowToast.reset();
        main.findViewById(R.id.btnApplyWideband).performClick();
        Radio.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // The longer wait allows for the stalled case.
        Radio.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 15000);
        assertEquals(c[1], ShadowToast.getTextOfLatestToast());
      } finally {
        fault("tww/configuration/active_load/index off");
      }
    }
  }

  // ---- helpers: the user's way to the screens

  private void openFromList(String id) throws Exception {
    main = Radio.login();
    // The list needs every node present before the wanted row can appear.
    Radio.waitUntil(() -> GalnoNoApplication.getActiveNodes().size() >= 4, 20000);
    main.findViewById(R.id.llNoOfNodes).performLongClick();
    Radio.waitUntil(() -> main.findViewById(R.id.lvNetworkNodes) != null, 5000);
    ListView list = main.findViewById(R.id.lvNetworkNodes);
    View[] row = new View[1];
    // Rows are matched by the node id stored as a view tag, not by title. The one-element array
    // lets the lambda hand the found row out.
    Radio.waitUntil(() -> {
      for (int i = 0; i < list.getChildCount(); i++) {
        if (id.equals(list.getChildAt(i).getTag(R.string.node_id))) {
          row[0] = list.getChildAt(i);
        }
      }
      return row[0] != null;
    }, 10000);
    // performItemClick takes the adapter position, so the child index is offset by the first
    // visible position.
    list.performItemClick(row[0], list.indexOfChild(row[0]) + list.getFirstVisiblePosition(), 0);
    waitFor(NodeStatusFragment.class);
  }

  private void openConfig(int tile, String model) throws Exception {
    waitText(R.id.tvModel, model);
    main.findViewById(tile).performClick();
  }

  private void openLocalConfig() throws Exception {
    main = Radio.login();
    main.findViewById(R.id.llLocation).performLongClick();
    openConfig(R.id.llConfig, "TW-850-01");
    waitFor(NodeConfigFragment.class);
  }

  private void openLocalNetworkConfig() throws Exception {
    main = Radio.login();
    main.findViewById(R.id.llLocation).performLongClick();
    openConfig(R.id.llNetworkStatusWrapper, "TW-850-01");
    waitFor(NodeNetworkConfigFragment.class);
  }

  /** A radio fault (fault KEY fail|stall|off), in place before the next call. */
  private static void fault(String command) throws Exception {
    Radio.send("fault " + command);
    Thread.sleep(200);
  }

  /** Back as the platform does it (Robolectric's Activity.onBackPressed only finishes the activity). */
  private void back() {
    main.getFragmentManager().popBackStackImmediate();
  }

  private Fragment shown() {
    // The fragment now in the main container, or null if there is none.
    return main.getFragmentManager().findFragmentById(R.id.flContainer);
  }

  private void waitFor(Class<?> screen) throws Exception {
    // The helper also waits for the fragment's view, because a fragment can be in place before its
    // layout exists.
    Radio.waitUntil(() -> screen.isInstance(shown()) && shown().getView() != null, 10000);
  }

  private String text(int id) {
    View v = main.findViewById(id);
    // A missing view gives an empty string instead of an exception, so waitText keeps waiting
    // rather than failing.
    return v == null ? "" : ((TextView) v).getText().toString();
  }

  private void waitText(int id, String expected) throws Exception {
    Radio.waitUntil(() -> expected.equals(text(id)), 15000);
  }

  @SuppressWarnings("unchecked")
  private void select(int spinner, String label) {
    Spinner sp = main.findViewById(spinner);
    // getPosition returns -1 for a label the adapter does not hold. The assertion then names that
    // label.
    int position = ((ArrayAdapter<String>) sp.getAdapter()).getPosition(label);
    assertTrue(label, position >= 0);
    sp.setSelection(position);
  }

  /** Reads one value from the node through the app's own encapsulation client. */
  private Object read(String nodeId, String key) throws Exception {
    // The callback adds only the requested key's value. The test waits until that single entry is
    // present and returns it.
    List<Object> answer = new ArrayList<>();
    GalnoNoApplication.getApi().requestNodeInfo(new ArrayList<>(List.of(key)),
        GalnoNoApplication.getNode(nodeId), (code, data) -> answer.add(data.get(key)));
    Radio.waitUntil(() -> !answer.isEmpty(), 10000);
    return answer.get(0);
  }
}
