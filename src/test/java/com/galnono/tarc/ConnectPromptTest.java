/*
 * Drives the Wi-Fi and USB connect prompts with broadcasts and started-activity intents. Each test
 * checks when a prompt appears and where its OK button leads. Before each test the static
 * open-screen flags are cleared, since activities from earlier tests in this JVM still count as
 * open. joinWifi sends the connected broadcast and returns the one activity it started; the tests
 * build that prompt and click it with tapConnect. Prompts are off by default and are switched on
 * either through the preference directly or through the settings screen.
 */
package com.galnono.tarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.galnono.tarc.activity.AskToConnectActivity;
import com.galnono.tarc.activity.LoginActivity;
import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.activity.UsbAskToConnectActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Wi-Fi and USB connect prompts leading to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectPromptTest {
  @After
  public void closeSession() throws Exception {
    Radio.endSessions();
  }

  /**
   * Extra in which the prompt intent carries the radio's address. Tests compare it with the login
   * field.
   */
  static final String IP_EXTRA = "GalnoNoApplication:CONNECT.INTENT.IP.EXTRA";
  /**
   * Access point the app must treat as a radio. A different BSSID in the no-prompt test must not
   * raise a prompt.
   */
  static final String RADIO_AP = "00:1e:3f:12:34:56";
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void freshProcess() {
    // Screens of earlier tests in this JVM were never destroyed: a new process has none open.
    ReflectionHelpers.setStaticField(GalnoNoApplication.class, "mainActivityOpen", false);
    ReflectionHelpers.setStaticField(GalnoNoApplication.class, "loginActivityOpen", false);
  }

  /** The system's broadcast for a Wi-Fi connection to the given access point; returns the prompt started. */
  private Intent joinWifi(String bssid) {
    // Drains activities started earlier, so the value returned below can only come from this
    // broadcast, and null means no prompt.
    while (shadowOf(app).getNextStartedActivity() != null) {
    }
    Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    intent.putExtra(WifiManager.EXTRA_BSSID, bssid);
    app.sendBroadcast(intent);
    // Lets the app's receiver handle the broadcast before the started activity is read.
    Radio.idle();
    return shadowOf(app).getNextStartedActivity();
  }

  private static void tapConnect() {
    // Clicks OK in the newest dialog, which is the prompt's. idle then lets whatever it starts or
    // updates finish.
    ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
    Radio.idle();
  }

  private static String shownIp(LoginActivity login) {
    return ((TextView) login.findViewById(R.id.tvLoginIpAddress)).getText().toString();
  }

  private void promptsOn() {
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DISPLAY_RADIO_CONNECT_NOTIFICATIONS", true).commit();
  }

  @Test
  public void radioWifiPromptOpensTheLoginScreenWithItsAddress() throws Exception {
    Radio.prepareApp();
    app.getSharedPreferences("GalnoNo.TARC", Context.MODE_PRIVATE).edit().putString("IP_ADDRESS", Radio.IP).commit();
    promptsOn();
    Intent prompt = joinWifi(RADIO_AP);
    assertEquals(AskToConnectActivity.class.getName(), prompt.getComponent().getClassName());
    // The login screen must show the prompt's own address, read from the extra.
    String radioIp = prompt.getStringExtra(IP_EXTRA);
    Robolectric.buildActivity(AskToConnectActivity.class, prompt).setup();
    tapConnect();
    Intent next = shadowOf(app).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    assertEquals(radioIp, shownIp(login));
  }

  @Test
  public void promptSwitchedOnInSettingsFillsTheOpenLoginScreenAfterLogOut() throws Exception {
    Radio.start();
    Radio.prepareApp();
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    Radio.typeAndLogin(login, Radio.IP, Radio.PASSWORD);
    Intent[] next = new Intent[1];
    // Polls until the login screen has started MainActivity. The array lets the lambda hand out
    // the intent it found.
    Radio.waitUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
        && next[0].getComponent().getClassName().equals(MainActivity.class.getName()), 20000);
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
    PreferenceFragment settings = PreferencesTest.openSettings(main.get());
    PreferencesTest.tap(settings, "DISPLAY_RADIO_CONNECT_NOTIFICATIONS");
    // Prompts are now on, but with the main screen open no prompt starts.
    assertNull(joinWifi(RADIO_AP));

    // Once the main screen closes, only the login screen built above remains. It was never
    // destroyed, so a prompt appears again.
    main.pause().stop().destroy();
    Intent prompt = joinWifi(RADIO_AP);
    Robolectric.buildActivity(AskToConnectActivity.class, prompt).setup();
    // Before OK is clicked, the open login screen still shows the address typed at login.
    assertEquals(Radio.IP, shownIp(login));
    tapConnect();
    assertEquals(prompt.getStringExtra(IP_EXTRA), shownIp(login));
    // OK fills the already open login screen with the prompt's address instead of starting another
    // one.
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void noPromptWithoutTheSwitchOrAwayFromARadio() throws Exception {
    AtomicInteger connected = new AtomicInteger();
    // Counts the app's local WifiConnected.INTENT broadcasts, which are sent whether or not a
    // prompt follows.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        connected.incrementAndGet();
      }
    }, new IntentFilter("WifiConnected.INTENT"));
    assertNull(joinWifi(RADIO_AP));
    promptsOn();
    assertNull(joinWifi("00:24:01:12:34:56"));
    assertNull(joinWifi(null));
    // Three joins, three relays, no prompts: prompts off, an unknown access point, and no BSSID at
    // all.
    assertEquals(3, connected.get());

    Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
    // With no main screen open, the USB prompt finishes at once.
    assertTrue(Robolectric.buildActivity(UsbAskToConnectActivity.class, attached).setup().get().isFinishing());
  }

  @Test
  public void usbAttachPromptsFromTheMainScreenToTheLoginScreen() throws Exception {
    Radio.login();
    Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).setPackage(app.getPackageName());
    // Resolves the attach action through the manifest, which checks that mapping as well as the
    // prompt itself.
    Intent prompt = new Intent(attached).setComponent(
        app.getPackageManager().resolveActivity(attached, 0).activityInfo.getComponentName());
    assertEquals(UsbAskToConnectActivity.class.getName(), prompt.getComponent().getClassName());
    Robolectric.buildActivity(UsbAskToConnectActivity.class, prompt).setup();
    assertEquals(app.getString(R.string.dialog_connect_body_usb_no_root),
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvText)).getText().toString());
    tapConnect();
    assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }
}
