/*
 * Checks the radio scan on the login screen. Before each test, two Wi-Fi scan results are set on
 * the shadow WifiManager, the scan button is tapped, and two NSD services are fed to the app's
 * discovery listener and resolved through its resolve listeners. The tests read the expandable
 * result list as text and pick rows by flat position, where headers and entries share one
 * numbering. They then check the IP field, the scanner flipper and how many discovery listeners
 * remain.
 */
package com.galnono.tarc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galnono.tarc.activity.LoginActivity;

import java.net.InetAddress;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowScanResult;

/** Scan for radios: Wi-Fi access points of the radios and their NSD services, a pick fills the IP. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
  /**
   * Service type the app's discovery listener is looked up under; the lookups below fail if the
   * app registers another type.
   */
  private static final String TYPE = "_cheetahs._tcp";
  private LoginActivity login;
  private NsdManager nsd;

  @Before
  public void scan() throws Exception {
    Radio.prepareApp();
    login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    WifiManager wifi = (WifiManager) login.getSystemService(Context.WIFI_SERVICE);
    // Only the first of these appears in the list checked below; the "Cafe" network is not listed.
    shadowOf(wifi).setScanResults(List.of(
        ShadowScanResult.newInstance("TW-850 Command Post", "00:1e:3f:20:10:01", "", -50, 2437),
        ShadowScanResult.newInstance("Cafe", "a4:2b:b0:11:22:33", "", -40, 2412)));
    nsd = (NsdManager) login.getSystemService(Context.NSD_SERVICE);
    login.findViewById(R.id.btnScanRadio).performClick();
    Radio.idle();
    NsdServiceInfo first = service("Command Post"), second = service("Relay West");
    // The app's own discovery listener is taken from the shadow and handed the services, as
    // Android would report them.
    shadowOf(nsd).getDiscoveryListeners(TYPE).get(0).onServiceFound(first);
    shadowOf(nsd).getDiscoveryListeners(TYPE).get(0).onServiceFound(second);
    // Resolving needs the resolve listener the app registered for each found service, so it must
    // come after onServiceFound.
    resolve(first, Radio.IP);
    resolve(second, "127.0.0.2");
    Radio.idle();
  }

  private static NsdServiceInfo service(String name) {
    NsdServiceInfo service = new NsdServiceInfo();
    service.setServiceName(name);
    service.setServiceType(TYPE);
    return service;
  }

  /** Android answers each resolve request on the listener it was given. */
  private void resolve(NsdServiceInfo service, String ip) throws Exception {
    service.setHost(InetAddress.getByName(ip));
    // Fails if the app has not asked to resolve this service.
    shadowOf(nsd).getResolveListeners(service).get(0).onServiceResolved(service);
  }

  @Test
  public void radiosAreListedAndAPickFillsTheIp() {
    String list = Radio.screenText(login.findViewById(R.id.elvScanResults));
    // Flat order: 0 the Wi-Fi header, 1 the access point, 2 the network header, 3 and 4 the
    // resolved services as name:address.
    assertEquals("WiFi Discovered\nTW-850 Command Post\nNetwork Discovered\nCommand Post:" + Radio.IP
        + "\nRelay West:127.0.0.2\n", list);
    // Flat position 3 is Command Post, whose resolved address is Radio.IP.
    pick(3);
    assertEquals(Radio.IP, ((TextView) login.findViewById(R.id.tvLoginIpAddress)).getText().toString());
    // Picking flips the scanner back to its first child and removes the discovery listener.
    assertEquals(0, ((ViewFlipper) login.findViewById(R.id.vfLoginScanner)).getDisplayedChild());
    assertEquals(0, discoveries());
  }

  @Test
  public void wifiPickGoesThroughWifiSettingsAndCancelStopsDiscovery() {
    // Flat position 1 is the TW-850 access point, so the app starts Wi-Fi settings for a result.
    pick(1);
    ShadowActivity.IntentForResult settings = shadowOf(login).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.getAction());
    shadowOf(login).receiveResult(settings.intent, LoginActivity.RESULT_OK, null);
    assertEquals("10.1.0.2", ((TextView) login.findViewById(R.id.tvLoginIpAddress)).getText().toString());

    login.findViewById(R.id.btnScanRadio).performClick();
    Radio.idle();
    // A new scan registers exactly one discovery listener; Cancel removes it and flips back.
    assertEquals(1, discoveries());
    login.findViewById(R.id.tvCancel).performClick();
    assertEquals(0, discoveries());
    assertEquals(0, ((ViewFlipper) login.findViewById(R.id.vfLoginScanner)).getDisplayedChild());
  }

  private int discoveries() {
    List<?> listeners = shadowOf(nsd).getDiscoveryListeners(TYPE);
    // A null listener list is counted as no discoveries running.
    return listeners == null ? 0 : listeners.size();
  }

  private void pick(int flatPosition) {
    ExpandableListView list = login.findViewById(R.id.elvScanResults);
    // The flat position serves as both position and id.
    list.performItemClick(list.getChildAt(flatPosition), flatPosition, flatPosition);
    Radio.idle();
  }
}
