/*
 * Checks USB tethering setup from the login screen, with Shell.SU.COMMANDS collecting every root
 * command the setup issues. settings fills and confirms the USB settings dialog, which stores its
 * values in the GalnoNo.TARC preferences. runUntil starts the setup task, records each distinct
 * status it shows and waits for one starting with a given text. The tests compare the status
 * sequence and the exact commands for static, DHCP, cancel and concurrent-login cases.
 */
package com.galnono.tarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galnono.tarc.activity.LoginActivity;

import eu.chainfire.libsuperuser.Shell;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** USB connection from the login screen: settings dialog, tether task through the stand-in root shell. */
@RunWith(RobolectricTestRunner.class)
public class UsbTest {
  @After
  public void closeSession() throws Exception {
    Radio.endSessions();
  }

  /**
   * First status of the setup; the static test slices the status list from here, ignoring what the
   * field showed before.
   */
  private static final String TEARDOWN = "Resetting USB networking…";
  /**
   * First shell step: deletes rules that point at table 1 until none is left, hiding the errors.
   */
  private static final String CLEANUP = "while ip rule delete from 0/0 to 0/0 table 1 2>/dev/null; do true; done";
  /**
   * The two setprop steps run in this order, ptp before rndis.
   */
  private static final String PTP = "setprop sys.usb.config ptp,adb";
  private static final String RNDIS = "setprop sys.usb.config rndis,adb";
  private static final String STATIC = "ip addr add 127.0.3.4/8 dev rndis0;ifconfig rndis0 up;"
      + "ip route add 224.0.0.0/3 dev rndis0;ip rule add from 127.0.3.4 table 1;"
      + "ip route add 126.0.0.0/7 dev rndis0 scope link table 1;ip rule add to 127.0.0.2 table 1";
  private LoginActivity login;
  /**
   * Status texts in order; a text repeated back to back is stored once.
   */
  private final List<String> shown = new ArrayList<>();

  @Before
  public void openLoginScreen() throws Exception {
    Radio.prepareApp();
    // The command list is static, so commands from an earlier test are cleared first.
    Shell.SU.COMMANDS.clear();
    login = Robolectric.buildActivity(LoginActivity.class).setup().get();
  }

  /** The stand-in radio answers over USB at 127.0.0.2, the first two octets of the static address + .0.2; a /7 routes 126.0.0.0. */
  @Test
  public void staticSetupRunsItsShellStepsAndReachesTheRadio() throws Exception {
    Radio.start();
    settings("127.0.3.4", "7");
    runUntil("USB setup complete", 40000);
    assertEquals(List.of(TEARDOWN, "Starting USB networking…", "Setting the static address and routes…",
        "Checking the connection to the radio…", "USB setup complete"), shown.subList(shown.indexOf(TEARDOWN), shown.size()));
    // Static settings never issue the dhcpcd command.
    assertEquals(List.of(CLEANUP, PTP, RNDIS, STATIC), Shell.SU.COMMANDS);
    assertEquals("127.0.0.2", text(R.id.tvLoginIpAddress));
    assertEquals("Connection: USB", text(R.id.tvUsingNetwork));
    assertEquals(0, ((ViewFlipper) login.findViewById(R.id.vfLoginScanner)).getDisplayedChild());
    // A real login at the USB address shows that the radio answers there.
    Radio.enter(login, "127.0.0.2");
  }

  @Test
  public void settingsDialogSavesOnlyValidStaticSettings() {
    SharedPreferences prefs = login.getSharedPreferences("GalnoNo.TARC", Context.MODE_PRIVATE);
    // Each pair breaks one rule: three octets, prefix 0, prefix 17, and a non-numeric prefix;
    // prefix 16 is accepted below.
    for (String[] bad : new String[][] {{"127.1.5", "16"}, {"127.1.5.3", "0"}, {"127.1.5.3", "17"}, {"127.1.5.3", "x"}}) {
      DialogFragment dialog = settings(bad[0], bad[1]);
      // A refused entry keeps the dialog open with a toast, so it is dismissed by hand before the
      // next try.
      assertTrue(dialog.isAdded());
      assertEquals("Invalid configuration. Please correct invalid values and press OK again",
          ShadowToast.getTextOfLatestToast());
      dialog.dismiss();
    }
    // Nothing is stored while every entry is refused.
    assertFalse(prefs.contains("USB_DHCP_ENABLED"));
    // A valid entry closes the dialog and stores the address, the prefix and DHCP off.
    assertFalse(settings("127.1.5.3", "16").isAdded());
    assertEquals("127.1.5.3", prefs.getString("USB_STATIC_IP_ADDRESS", null));
    assertEquals(16, prefs.getInt("USB_STATIC_NETWORK_PREFIX", 0));
    assertFalse(prefs.getBoolean("USB_DHCP_ENABLED", true));
    // Choosing DHCP only turns the flag on; the static address stays stored.
    assertFalse(settings(null, null).isAdded());
    assertTrue(prefs.getBoolean("USB_DHCP_ENABLED", false));
    assertEquals("127.1.5.3", prefs.getString("USB_STATIC_IP_ADDRESS", null));
  }

  @Test
  public void dhcpSetupWithoutAnAddressReportsTheError() throws Exception {
    settings(null, null);
    runUntil("USB setup failed", 40000);
    // The failure reason follows the status text after a colon, with no space.
    assertEquals("USB setup failed:Unable to find DHCP server, or obtain an ip address.", text(R.id.tvUSBStatus));
    assertTrue(shown.contains("Finding the radio's address…"));
    // DHCP removes any old lease and runs dhcpcd with a 90 s timeout after the same reset steps.
    assertEquals(List.of(CLEANUP, PTP, RNDIS, "rm -f /data/misc/dhcp/dhcpcd-rndis0.lease;  dhcpcd -t 90 rndis0"),
        Shell.SU.COMMANDS);
  }

  @Test
  public void cancelStopsTheSetupBeforeItsAddressSteps() throws Exception {
    settings("127.1.5.3", "16");
    // Cancel is tapped as soon as the reset status shows.
    runUntil(TEARDOWN, 5000);
    login.findViewById(R.id.btnUSBCancel).performClick();
    // The command under way still runs up to rndis; the 1.5 s pause gives the task time to issue
    // any further step before the check that none ran.
    Radio.waitUntil(() -> Shell.SU.COMMANDS.contains(RNDIS), 25000);
    Thread.sleep(1500);
    Radio.idle();
    assertEquals(List.of(CLEANUP, PTP, RNDIS), Shell.SU.COMMANDS);
    // The status stays on TEARDOWN, and the flipper is back on its first child.
    assertEquals(TEARDOWN, text(R.id.tvUSBStatus));
    assertEquals(0, ((ViewFlipper) login.findViewById(R.id.vfLoginScanner)).getDisplayedChild());
  }

  /** The task's own check connects to the agent over plain HTTP; the login's client must stay on the radio. */
  @Test
  public void loggingInDuringUsbSetupKeepsTheRadioClient() throws Exception {
    Radio.start();
    // Clears the selection so the wait below sees it set by this login.
    GalnoNoApplication.setSelectedNodeId(null);
    settings("127.1.5.3", "16");
    runUntil(TEARDOWN, 5000);
    Radio.enter(login);
    Radio.waitUntil(() -> text(R.id.tvUSBStatus).startsWith("USB setup failed"), 40000);
    Radio.waitUntil(() -> "1001".equals(GalnoNoApplication.getSelectedNodeId()), 15000);
  }

  /** Opens the USB settings dialog, picks DHCP (ip null) or static settings, and taps OK. */
  private DialogFragment settings(String ip, String prefix) {
    login.findViewById(R.id.btnUSBSettings).performClick();
    Radio.idle();
    DialogFragment dialog = (DialogFragment) login.getFragmentManager().findFragmentByTag("USB Settings");
    View view = dialog.getView();
    // A null ip picks DHCP and leaves the fields untouched; otherwise static, with gateway and DNS
    // both 127.1.0.1.
    view.findViewById(ip == null ? R.id.rbDHCP : R.id.rbStatic).performClick();
    if (ip != null) {
      ((TextView) view.findViewById(R.id.etUSBIPAddress)).setText(ip);
      ((TextView) view.findViewById(R.id.etUsbNetworkPrefixLen)).setText(prefix);
      ((TextView) view.findViewById(R.id.etUsbGateway)).setText("127.1.0.1");
      ((TextView) view.findViewById(R.id.etUsbDNS)).setText("127.1.0.1");
    }
    view.findViewById(R.id.btnOK).performClick();
    // The caller checks isAdded on the returned dialog to learn whether OK closed it.
    Radio.idle();
    return dialog;
  }

  /** Taps USB, continues past the Wi-Fi warning and notes each status shown until one starts with end. */
  private void runUntil(String end, long millis) throws InterruptedException {
    ((TextView) login.findViewById(R.id.tvUSBStatus)).addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable status) {
        // Stores a text only when it differs from the last one stored.
        if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(status.toString())) {
          shown.add(status.toString());
        }
      }
    });
    login.findViewById(R.id.btnUSB).performClick();
    // The USB button shows a warning dialog whose positive button continues; if no dialog appeared
    // this fails.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Matches by prefix, so end may be the start of a longer status such as a failure followed by
    // its reason.
    Radio.waitUntil(() -> text(R.id.tvUSBStatus).startsWith(end), millis);
  }

  private String text(int id) {
    return ((TextView) login.findViewById(id)).getText().toString();
  }
}
