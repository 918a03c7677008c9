/*
 * Lets the user pick a client certificate and a target address, then connects and authenticates; a
 * 200 subscription result stores the radio address and opens MainActivity.
 * ModuleLicenseChecker.checkModuleInstalled picks one of two modes. When it is false, the radio
 * view allows manual address entry, Wi-Fi and network-service scanning, and USB tethering through
 * UsbTetherTask. When it is true, the no-radio view runs ModuleDiscovery, and ipResultListener
 * passes its result to connectToService. createListeners must run before setupLoginView because
 * the setup methods attach the listener fields to views. The text of tvLoginIpAddress is the
 * shared target address, also saved under IP_ADDRESS in the "GalnoNo.TARC" preferences.
 */
package com.galnono.tarc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.nsd.NsdManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galnono.tarc.R;
import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.fragment.USBSettingsDialogFragment;
import com.galnono.tarc.service.SubscriptionListener;
import com.galnono.tarc.service.GalnoNoService;

import eu.chainfire.libsuperuser.Shell;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import unnamed.CertificateLoader;
import unnamed.ConfigChangeCallback;
import unnamed.DeviceEntry;
import unnamed.DiscoveryCallback;
import unnamed.DiscoveryListAdapter;
import unnamed.DiscoveryResult;
import unnamed.InetAddressValidator;
import unnamed.ModuleDiscovery;
import unnamed.ModuleLicenseChecker;
import unnamed.NetworkServiceListener;
import unnamed.ServiceCallback;
import unnamed.SslContextHelper;

/**
 * LoginActivity loads available certificates and enables user to select one to
 * login. Upon successfully authenticating, the main activity is displayed.
 */
public class LoginActivity extends Activity {
  private final static String logTag = "Login Activity";
  /**
   * Wraps the certificates list itself, so spinner positions are indexes into certificates;
   * loadCertificates builds a new adapter each time.
   */
  private ArrayAdapter<DeviceEntry> certificateAdapter;
  private View.OnClickListener loginClickListener;
  private View.OnClickListener usbClickListener;
  private View.OnClickListener usbSettingsListener;
  private View.OnClickListener usbCancelListener;
  private View.OnClickListener scanRadioListener;
  private View.OnClickListener cancelListener;
  private View.OnClickListener networkClickListener;
  private View.OnClickListener ipAddressClickListener;
  private SubscriptionListener serviceListener;
  /**
   * Set by certificateSelectedListener and read by both login paths. It stays null until the
   * spinner reports a selection, and startCertificateLogin falls back to the first certificate.
   */
  DeviceEntry selectedCertificate;
  /**
   * Created lazily by scanRadioListener and reused on later scans; cancelListener stops and clears
   * it, while scanChildClickListener and startUsbSetup only stop it.
   */
  NetworkServiceListener nsdDiscovery;
  /**
   * Created only in setupRadioView, so the scan listeners that use it work only in the radio view.
   */
  DiscoveryListAdapter scanAdapter;
  /**
   * Holds at most one tethering task. It is cleared on a terminal state, on cancel, on
   * configuration change and on destroy, and startUsbSetup cancels any previous task before
   * replacing it.
   */
  UsbTetherTask usbSetupTask = null;
  protected TetherStateListener usbProgressListener;
  /**
   * Keyed by the interface name as reported, not lowercased; values are host addresses with any
   * IPv6 scope suffix removed. scanNetworkInterfaces clears it before each pass.
   */
  private ConcurrentHashMap<String, List<String>> interfaceAddresses =
      new ConcurrentHashMap<String, List<String>>();
  private ExpandableListView.OnChildClickListener scanChildClickListener;
  private AdapterView.OnItemSelectedListener certificateSelectedListener;
  private View.OnClickListener directLoginListener;
  private BroadcastReceiver bindReceiver;
  private BroadcastReceiver rebindReceiver;
  private BroadcastReceiver connectReceiver;
  private ServiceCallback nsdListener;
  BroadcastReceiver scanResultsReceiver;
  /**
   * Result of Shell.SU.available() in setupRadioView; when false, the USB tethering buttons are
   * disabled.
   */
  private boolean hasRoot;
  /**
   * Address passed in the launching intent; when present, setupRadioView shows it in place of the
   * stored address.
   */
  private String pendingIp = null;
  ArrayList<DeviceEntry> certificates = new ArrayList<DeviceEntry>();
  /**
   * First two octets used by buildIpAddress and by the address filled in after returning from
   * Wi-Fi settings.
   */
  private String ipPrefix = "10.1";

  private String buildIpAddress(int offset) {
    String targetAddress;

    // Values 0 to 255 fit in the last octet, so the third octet is fixed at 0.
    if (offset < 256) {
      targetAddress = ipPrefix + ".0." + String.valueOf(offset);
    } else {
      int thirdOctet = (offset / 256) % 128;
      int fourthOctet = (offset % 256);
      targetAddress =
          ipPrefix + "." + String.valueOf(thirdOctet) + "." + String.valueOf(fourthOctet);
    }
    return targetAddress;
  }

  /**
   * Builds every listener and receiver object and stores it in its field. Nothing is registered or
   * attached here; setupRadioView, setupNoRadioView and onCreate do that, so they must run after
   * this method.
   */
  private void createListeners() {

    // Listens for the service rebind broadcast and asks the application to bind the service again.
    rebindReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent i) {
        Log.d(LoginActivity.logTag, "Service Rebinded Receiver Called");
        GalnoNoApplication twApp = ((GalnoNoApplication) getApplication());
        twApp.bindTrellisService();
      }
    };

    // Listens for the bind broadcast. It hides the loading indicator that the setup methods show
    // while getGalnoNoService returns null, and it shows the login button.
    bindReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent i) {
        boolean isBinded = i.getBooleanExtra("binded", false);
        if (isBinded) {
          findViewById(R.id.pbLoading).setVisibility(View.GONE);
          findViewById(R.id.btnLogin).setVisibility(View.VISIBLE);
        } else {
          findViewById(R.id.pbLoading).setVisibility(View.GONE);
          findViewById(R.id.btnLogin).setVisibility(View.VISIBLE);
        }
        Log.d(LoginActivity.logTag, "Service Binded:" + String.valueOf(isBinded));
      }
    };

    // Listens for the connect broadcast. Its address is shown through showIpAddress, which also
    // resets the certificate spinner; an intent without the extra is ignored.
    connectReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String address = intent.getStringExtra("GalnoNoApplication:CONNECT.INTENT.IP.EXTRA");
        if (address != null) {
          showIpAddress(address);
        }
      }
    };


    // Click handler for the login button in the radio view.
    loginClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loginToRadio();
      }
    };

    // Opens the numeric keyboard prefilled with the current address, using request code 0.
    // onActivityResult accepts either a dotted address or a short number for buildIpAddress.
    ipAddressClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        Intent numericIntent = new Intent(LoginActivity.this, NumericKeyboardActivity.class);
        numericIntent.putExtra(NumericKeyboardActivity.titleExtra, getResources().getString(
            R.string.ip_address));
        TextView tvIpAddress = (TextView) findViewById(R.id.tvLoginIpAddress);
        String ipAddress = tvIpAddress.getText().toString();
        numericIntent.putExtra(NumericKeyboardActivity.valueExtra, ipAddress);
        startActivityForResult(numericIntent, 0);
      }
    };

    // Acts on the tag that recordInterfaceAddresses put on the network label. Only "wlan" does
    // anything: it opens Wi-Fi settings with request code 99929, and onActivityResult then fills
    // in the ".0.2" address. A null tag, set after USB setup completes, is ignored.
    networkClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v.getTag() != null) {
          switch (v.getTag().toString()) {
            case "usb":

              break;
            case "eth":

              break;
            case "wlan":
              startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 99929);
              break;
            case "rndis":

              break;
          }
        }
      }
    };

    // Keeps selectedCertificate in step with the spinner and shows the password row only for a
    // certificate with no stored password.
    certificateSelectedListener = new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Child 0 of the spinner is the view of the selected item, recoloured white so it is
        // readable on the theme.
        TextView selectedTextView = (TextView) parent.getChildAt(0);
        selectedTextView.setTextColor(getResources().getColor(R.color.white));
        // The position is used directly as an index into certificates because the adapter is
        // backed by that list.
        selectedCertificate = certificates.get(position);
        if (selectedCertificate.getPassword() != null) {
          // password is already set, no need to enter password again
          findViewById(R.id.llPassword).setVisibility(View.GONE);
        } else {
          findViewById(R.id.llPassword).setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    };

    // Clears old results and shows flipper page 1. It then starts a Wi-Fi scan and a
    // network-service discovery at the same time; results arrive in scanResultsReceiver and
    // nsdListener, and both fill scanAdapter.
    scanRadioListener = new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        scanAdapter.clear();
        findViewById(R.id.pbScanning).setVisibility(View.VISIBLE);
        showScanResults();

        // Registered again on every scan because scanResultsReceiver unregisters itself after its
        // first delivery.
        registerReceiver(scanResultsReceiver,
            new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifi.startScan();

        if (nsdDiscovery == null) {
          NsdManager nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
          nsdDiscovery =
              new NetworkServiceListener(nsdManager, nsdListener, "_cheetahs._tcp");
        }

        // Detaches usbProgressListener from any running tethering task, so its state changes no
        // longer update the views while the scan page is shown.
        if (usbSetupTask != null) {
          usbSetupTask.setStateListener(null);
        }

        nsdDiscovery.startDiscovery();
      }
    };
    // Leaves the scan page. It unregisters the Wi-Fi receiver, stops and drops the discovery
    // object so the next scan creates a new one, and flips back to page 0.
    cancelListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The receiver may already have unregistered itself after results arrived, and
        // unregistering it again throws IllegalArgumentException. That exception is logged and
        // ignored.
        try {
          unregisterReceiver(scanResultsReceiver);
        } catch (Exception e) {
          Log.e(logTag, "Error", e);
        }

        if (nsdDiscovery != null) {
          nsdDiscovery.stopDiscovery();
          nsdDiscovery = null;
        }

        flipScannerPage(true);
      }
    };

    // With Wi-Fi off, tethering starts at once; otherwise showWifiWarning asks first, and its
    // continue button also calls startUsbSetup.
    usbClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (!isWifiEnabled()) {
          startUsbSetup();
        } else {
          showWifiWarning();
        }
      }
    };

    // Turns each TetherState into a status string and writes it to tvUSBStatus. Only TASK_COMPLETE
    // also changes the login page.
    usbProgressListener = new TetherStateListener() {

      @Override
      public void onStateChanged(TetherState state) {
        // Stays empty for any state the switch does not list, so the status text is cleared.
        String message = new String();

        // Each terminal state (TASK_COMPLETE, TASK_ERROR, TASK_CANCELLED) clears usbSetupTask so
        // a later USB setup can start. The agent address and error message are read from the task
        // before the field is nulled.
        switch (state) {
          case START_STATE:
            message = getString(R.string.rt_start_state);
            break;
          case RNDIS_TEARDOWN:
            message = getString(R.string.rt_rndis_teardown);
            break;
          case RNDIS_CREATION:
            message = getString(R.string.rt_rndis_creation);
            break;
          case DHCP_INITIAL_SETUP:
            message = getString(R.string.rt_dhcp_intial_setup);
            break;
          case DHCP_ROUTE_RULE_SETUP:
            message = getString(R.string.rt_dhcp_route_rule_setup);
            break;
          case STATIC_ADDR_ROUTE_SETUP:
            message = getString(R.string.rt_static_addr_route_setup);
            break;
          case DETERMINE_AGENT_IP_ADDRESS:
            message = getString(R.string.rt_determine_agent_ip_addr);
            break;
          case AGENT_CONNECTIVITY_CHECK:
            message = getString(R.string.rt_agent_connectivity_check);
            break;
          case AGENT_CONNECTIVITY_VERIFIED:
            message = getString(R.string.rt_connectivity_verified);
            break;
          case TASK_COMPLETE:
            message = getString(R.string.rt_task_complete);

            // Labels the connection as USB and puts the task's agent address in the address field.
            // Clearing the tag makes networkClickListener ignore taps. Exceptions are logged so
            // that the flip and the reset below still run.
            try {
              TextView tvUsingNetwork = (TextView) findViewById(R.id.tvUsingNetwork);
              tvUsingNetwork.setText(getString(R.string.usb_connection));
              findViewById(R.id.tvUsingNetwork).setTag(null);
              TextView tvAddress = (TextView) findViewById(R.id.tvLoginIpAddress);
              tvAddress.setText(usbSetupTask.getAgentAddress());
            } catch (Exception e) {
              Log.e(logTag, "Error", e);
            }

            // Returns to page 0 so the login form with the new address is visible.
            flipScannerView(true);

            usbSetupTask = null;
            break;
          case TASK_ERROR:
            message = getString(R.string.rt_task_error) + ":"
                + usbSetupTask.getErrorMessage();
            usbSetupTask = null;
            break;
          case TASK_CANCELLED:
            message = getString(R.string.rt_task_cancelled);
            usbSetupTask = null;
            break;
        }

        Log.d(logTag, "RT Progress Update: " + message);

        // Writes to the status view; the setText at 355 writes the same message again.
        TextView tvUsbStatus = (TextView) findViewById(R.id.tvUSBStatus);
        if (tvUsbStatus != null) {
          tvUsbStatus.setText(message);
        }

        TextView tvStatus = (TextView) findViewById(R.id.tvUSBStatus);
        tvStatus.setText(message);
      }
    };

    // Opens the USB settings dialog; the button is disabled when hasRoot is false.
    usbSettingsListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        FragmentManager fm = getFragmentManager();
        USBSettingsDialogFragment dialogFragment = new USBSettingsDialogFragment();
        dialogFragment.show(fm, "USB Settings");
      }
    };

    // Cancels and forgets any running tethering task, then returns to the login page.
    usbCancelListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (usbSetupTask != null) {
          usbSetupTask.cancel();
          usbSetupTask = null;
        }
        flipScannerPage(true);
      }
    };

    // Keeps only access points whose BSSID starts with the given prefix and adds their SSIDs to
    // scanAdapter. It then unregisters itself, so one scan gives one batch of results.
    scanResultsReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        List<ScanResult> networkList =
            ((WifiManager) getSystemService(Context.WIFI_SERVICE)).getScanResults();
        ArrayList<ScanResult> webApRadios = new ArrayList<ScanResult>();
        // look for our radios
        for (ScanResult sc : networkList) {
          Log.d(logTag, "SSID=" + sc.SSID + " MAC=" + sc.BSSID);

          // The BSSID is uppercased before comparing, so lower-case MAC strings also match the
          // prefix.
          if (sc.BSSID.toUpperCase().startsWith("00:1E:3F")) {// MAC prefix of our radios
            Log.d(logTag, "Examplecorp Radio Found: " + sc.SSID);
            webApRadios.add(sc);
          }
        }
        if (webApRadios.size() > 0) {
          for (ScanResult sc : webApRadios) {
            scanAdapter.addWifi(sc.SSID);
          }
        }

        // Because of this, the later unregister calls in cancelListener and scanChildClickListener
        // may throw, and they catch and log it.
        LoginActivity.this.unregisterReceiver(this);
      }
    };

    // Adds each discovered service as "serviceName:hostAddress", the format scanChildClickListener
    // splits. It posts to the UI thread because scanAdapter backs a visible list.
    nsdListener = new ServiceCallback() {

      @Override
      public void onServiceFound(String serviceName, String hostAddress) {
        final String entry = String.format("%s:%s", serviceName, hostAddress);
        LoginActivity.this.runOnUiThread(new Runnable() {

          @Override
          public void run() {
            scanAdapter.addNetwork(entry);
          }
        });
      }
    };

    // Receives the outcome of service.authenticate. On 200 it records the shown address as the
    // radio address, removes itself from the service and starts MainActivity; otherwise it shows
    // the login error dialog. Progress is hidden in both cases.
    serviceListener = new SubscriptionListener() {

      @Override
      public void onSubscriptionResult(int statusCode, String statusText) {
        if (statusCode == 200) {
          TextView tvIpAddress = ((TextView) findViewById(R.id.tvLoginIpAddress));
          GalnoNoApplication.setRadioAddress(tvIpAddress.getText().toString());
          ((GalnoNoApplication) getApplication()).getGalnoNoService()
              .clearSubscriptionListener(serviceListener);
          Intent routeMainScreen = new Intent(LoginActivity.this, MainActivity.class);
          startActivity(routeMainScreen);
        } else {
          LoginActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
              showLoginError();
            }
          });
        }
        // Runs after either branch, which clears the touch block that showProgress set.
        LoginActivity.this.runOnUiThread(new Runnable() {

          @Override
          public void run() {
            // clear progress
            hideProgress();
          }
        });
      }
    };

    // In group 0, a tap opens Wi-Fi settings with request code 99929. In any other group, the
    // tapped entry's address goes into the address field. Either way, the scan is stopped and the
    // view flips back, and returning true marks the click as handled.
    scanChildClickListener = new ExpandableListView.OnChildClickListener() {

      @Override
      public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
          int childPosition, long id) {

        if (groupPosition == 0) {
          startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 99929);
        } else {
          String data = (String) scanAdapter.getChild(groupPosition, childPosition);
          // Entries come from nsdListener as "serviceName:hostAddress". Only the text between the
          // first and second colon is used, so a value that itself contains colons is cut at its
          // first colon.
          String[] nameAndAddress = data.split(":");
          ((TextView) findViewById(R.id.tvLoginIpAddress)).setText(nameAndAddress[1].trim());
        }

        try {
          unregisterReceiver(scanResultsReceiver);
        } catch (Exception e) {
          Log.e(logTag, "Error", e);
        }

        // The discovery object is only stopped here, not cleared, so the next scan reuses it.
        if (nsdDiscovery != null) {
          nsdDiscovery.stopDiscovery();
        }

        flipScannerView(false);
        return true;
      }
    };

    // Login handler in the no-radio view. It stores any typed password on the certificate,
    // requires a non-empty password, then runs module discovery. ipResultListener continues the
    // login with the SSL context that startCertificateLogin already set on ModuleDiscovery.
    directLoginListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        if (findViewById(R.id.llPassword).getVisibility() == View.VISIBLE) {
          EditText password = (EditText) findViewById(R.id.etLoginPassword);
          selectedCertificate.setPassword(password.getText().toString().trim());
        }

        // An empty password is rejected here, while loginToRadio rejects only null.
        if (selectedCertificate.getPassword() != null && !selectedCertificate.getPassword().isEmpty()) {

          ModuleDiscovery discovery = GalnoNoApplication.getModuleDiscovery();
          try {
            showProgress();
            discovery.discover(ipResultListener);
          } catch (Exception e) {
            hideProgress();

            Toast.makeText(getApplication(), getString(R.string.error_bayeux_auth),
                Toast.LENGTH_SHORT).show();
          }
        } else {
          Toast.makeText(getApplication(), getString(R.string.error_password), Toast.LENGTH_SHORT)
              .show();
        }
      }
    };
    // Completes module login. An invalid result clears the address field and shows the error
    // dialog. A valid one shows the address, stores it as the radio address and in preferences,
    // then calls connectToService with the discovery's SSL context.
    ipResultListener = new DiscoveryCallback() {

      @Override
      public void onDiscovery(DiscoveryResult result) {

        // Runs after discovery.discover. It always hides progress and re-enables the login button,
        // which setupNoRadioView leaves disabled until the first discovery has finished.
        String moduleAddress = result.ipAddress;

        // Stub module support: ask for the address when none was discovered
        ModuleDiscovery discovery = GalnoNoApplication.getModuleDiscovery();
        // Prompts for an address only when hasAddress is true and discovery returned an
        // empty one. A valid entry is stored on ModuleDiscovery. The validity check below still
        // uses moduleAddress as read above.
        if (discovery.hasAddress() && moduleAddress.equals("")) {
          // show() does not wait for the user, so the rest of this method runs before the dialog
          // is answered.
          final EditText editText = new EditText(LoginActivity.this);
          new AlertDialog.Builder(LoginActivity.this)
              .setTitle("Stub Module IPV4 address").setMessage("Enter Module IPV4 address")
              .setView(editText).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                  String value = editText.getText().toString();
                  InetAddressValidator validator = InetAddressValidator.getInstance();
                  // An entry that is not a valid IPv4 address is dropped without any message.
                  if (validator.isValidIpv4(value)) {
                    GalnoNoApplication.getModuleDiscovery().address = value;
                  }
                }
              }).show();

        }

        InetAddressValidator validator = InetAddressValidator.getInstance();

        if (!(result.valid && validator.isValidIpv4(moduleAddress))) {
          String errorMsg = String.format(
              "Failed to get module IPV4, error message:'%s', ipAddress:'%s'",
              result.errorMessage, moduleAddress);
          Log.d(logTag, errorMsg);
          ((TextView) findViewById(R.id.tvLoginIpAddress)).setText("");

          // show failure dialog here.
          LoginActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
              showErrorDialog(getString(R.string.module_connection_none));
            }
          });
        } else {
          ((TextView) findViewById(R.id.tvLoginIpAddress)).setText(result.ipAddress);

          GalnoNoApplication.setRadioAddress(result.ipAddress);

          // Uses the same key as loginToRadio, and setupRadioView reads it, so the radio view
          // later starts with this address.
          SharedPreferences prefs = getSharedPreferences("GalnoNo.TARC", MODE_PRIVATE);
          SharedPreferences.Editor editor = prefs.edit();
          editor.putString("IP_ADDRESS", moduleAddress);
          editor.commit();
          SSLContext sslContext = GalnoNoApplication.getModuleDiscovery().getSslContext();
          connectToService(moduleAddress, sslContext);
        }
        LoginActivity.this.runOnUiThread(new Runnable() {

          @Override
          public void run() {
            // clear progress
            hideProgress();
            ((Button) findViewById(R.id.btnLogin)).setEnabled(true);
          }
        });
      }
    };
  }

  private DiscoveryCallback ipResultListener;

  /**
   * Shows an address from outside the form and resets the certificate spinner to its first entry.
   */
  private void showIpAddress(String address) {
    ((TextView) findViewById(R.id.tvLoginIpAddress)).setText(address);
    ((Spinner) findViewById(R.id.spCertificates)).setSelection(0);
  }

  /**
   * Starts two requests on the given address. The API connect callback sets the node id, and
   * service authentication reports to serviceListener. The listener is attached before
   * authenticate so the result has somewhere to go, and progress is shown only if authenticate
   * returns without an exception.
   */
  final void connectToService(String ipAddress, SSLContext sslContext) {

    // bayeux Login
    GalnoNoApplication twApp = (GalnoNoApplication) getApplication();
    GalnoNoApplication.getApi().connect(ipAddress, sslContext, new ConfigChangeCallback() {

      @Override
      public void onResponse(int configResult, String descr) {
        if (configResult == 200) {
          // Node ids are stored with all whitespace removed; for example, " node 1\n" becomes
          // "node1".
          GalnoNoApplication.setSelectedNodeId(descr.replaceAll("\\s+", ""));
        } else {
          // failed to retrieve node identifier

          Toast.makeText(getApplication(), getString(R.string.error_retrieving_node_id) + configResult,
              Toast.LENGTH_SHORT).show();
        }
      }
    });
    // If the service is not yet bound and this returns null, the NullPointerException below is
    // caught and shown as the authentication error toast.
    GalnoNoService service = twApp.getGalnoNoService();
    try {
      service.setSubscriptionListener(serviceListener);
      service.authenticate(ipAddress, sslContext);
      showProgress();
    } catch (Exception e) {
      Log.e(logTag, "Error", e);
      Toast.makeText(getApplication(), getString(R.string.error_bayeux_auth), Toast.LENGTH_SHORT)
          .show();
    }

  }

  /**
   * Records one interface's addresses in interfaceAddresses. When the interface has none, it also
   * sets the network label and tag to the "no connection" text for that interface type.
   */
  private void recordInterfaceAddresses(NetworkInterface ifc) {
    String name = ifc.getName().toLowerCase();
    Enumeration<InetAddress> addresses = ifc.getInetAddresses();
    List<String> interfaceAddressList = new ArrayList<String>();
    while (addresses.hasMoreElements()) {
      InetAddress address = addresses.nextElement();
      String hostAddress = address.getHostAddress();
      // ipv6 addresses carry a scope suffix for use in
      // java apis (i.e.: fe81::2b18:7a29:8070:23ce%wlan0)
      // we'll remove the suffix for reporting
      int percentIndex = hostAddress.lastIndexOf("%");
      // The index must be above 0, so a string that starts with "%" is kept whole; for example,
      // "fe80::1%wlan0" becomes "fe80::1".
      if (percentIndex > 0) {
        interfaceAddressList.add(hostAddress.substring(0, percentIndex));
      } else {
        interfaceAddressList.add(hostAddress);
      }
    }

    // Interfaces that have addresses leave the label as setupRadioView set it. Interfaces are
    // visited in turn, so the last empty one sets the label.
    if (interfaceAddressList.size() == 0) {

      // Checked in this order, so a name containing more than one keyword takes the first that
      // matches.
      if (name.contains("eth")) {
        ((TextView) findViewById(R.id.tvUsingNetwork)).setText(R.string.ethernet_connection_none);
        findViewById(R.id.tvUsingNetwork).setTag("eth");
      } else if (name.contains("wlan")) {
        ((TextView) findViewById(R.id.tvUsingNetwork)).setText(R.string.wifi_connection_none);
        findViewById(R.id.tvUsingNetwork).setTag("wlan");
      } else if (name.contains("usb")) {
        ((TextView) findViewById(R.id.tvUsingNetwork)).setText(R.string.usb_connection_none);
        findViewById(R.id.tvUsingNetwork).setTag("usb");
      } else if (name.contains("rndis")) {
        ((TextView) findViewById(R.id.tvUsingNetwork)).setText(R.string.usb_connection_none);
        findViewById(R.id.tvUsingNetwork).setTag("rndis");
      }
    }

    interfaceAddresses.put(ifc.getName(), interfaceAddressList);
  }

  /**
   * Returns the flipper to page 0; forward slides in from the left, and false slides in from the
   * right.
   */
  private void flipScannerView(boolean forward) {
    ViewFlipper flipper = (ViewFlipper) findViewById(R.id.vfLoginScanner);
    if (forward) {
      flipper.setInAnimation(LoginActivity.this, R.anim.in_from_left);
      flipper.setOutAnimation(LoginActivity.this, R.anim.out_to_right);
    } else {
      flipper.setInAnimation(LoginActivity.this, R.anim.in_from_right);
      flipper.setOutAnimation(LoginActivity.this, R.anim.out_to_left);
    }

    flipper.setDisplayedChild(0);
  }

  /**
   * Shows a non-cancelable one-button dialog with the generic login error text, then the given
   * message on a new line; only the OK button closes it.
   */
  private void showErrorDialog(String message) {

    final Dialog dialogOk = new Dialog(this, R.style.borderless_dialog);
    dialogOk.setContentView(R.layout.dialog_one_button);
    dialogOk.setCancelable(false);
    dialogOk.setCanceledOnTouchOutside(false);
    ((TextView) dialogOk.findViewById(R.id.tvTitle)).setText(R.string.dialog_login_error_title);
    ((TextView) dialogOk.findViewById(R.id.tvText)).setText(getText(R.string.dialog_login_error)
        + "\r\n" + message);
    ((Button) dialogOk.findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialogOk.dismiss();
      }
    });
    dialogOk.show();
  }

  /**
   * Used by the cancel handlers to return to page 0, with the same animation choice as
   * flipScannerView.
   */
  private void flipScannerPage(boolean forward) {
    ViewFlipper flipper = (ViewFlipper) findViewById(R.id.vfLoginScanner);
    if (forward) {
      flipper.setInAnimation(LoginActivity.this, R.anim.in_from_left);
      flipper.setOutAnimation(LoginActivity.this, R.anim.out_to_right);
    } else {
      flipper.setInAnimation(LoginActivity.this, R.anim.in_from_right);
      flipper.setOutAnimation(LoginActivity.this, R.anim.out_to_left);
    }

    flipper.setDisplayedChild(0);
  }

  /**
   * The license check chooses the view: false sets up the radio view and true the module view.
   * onCreate and onConfigurationChanged repeat the same check to choose the follow-up step.
   */
  private void setupLoginView() {
    if (!ModuleLicenseChecker.checkModuleInstalled(this)) {
      setupRadioView();
    } else {
      setupNoRadioView();
    }
  }

  /**
   * Wires up the full radio login page. The address comes from pendingIp if set, otherwise from
   * preferences, with a default equal to ipPrefix + ".0.2".
   */
  private void setupRadioView() {
    hasRoot = Shell.SU.available();

    if (pendingIp != null) {
      showIpAddress(pendingIp);
      // Forces page 0 so the address passed in from outside is visible.
      ViewFlipper flipper = (ViewFlipper) findViewById(R.id.vfLoginScanner);
      flipper.setDisplayedChild(0);
    } else {
      SharedPreferences shpref =
          getSharedPreferences("GalnoNo.TARC", MODE_PRIVATE);
      String stored_ip_address = shpref.getString("IP_ADDRESS", "10.1.0.2");
      showIpAddress(stored_ip_address);
    }

    Button btnLogin = (Button) this.findViewById(R.id.btnLogin);
    btnLogin.setOnClickListener(loginClickListener);
    Button btnScan = (Button) this.findViewById(R.id.btnScanRadio);
    btnScan.setOnClickListener(scanRadioListener);

    findViewById(R.id.tvLoginIpAddress).setOnClickListener(ipAddressClickListener);

    // setup scanner stuff
    scanAdapter = new DiscoveryListAdapter(this);
    ((ExpandableListView) findViewById(R.id.elvScanResults)).setAdapter(scanAdapter);
    ((ExpandableListView) findViewById(R.id.elvScanResults))
        .setOnChildClickListener(scanChildClickListener);

    findViewById(R.id.tvCancel).setOnClickListener(cancelListener);
    findViewById(R.id.btnUSB).setOnClickListener(usbClickListener);
    findViewById(R.id.btnUSBSettings).setOnClickListener(usbSettingsListener);
    findViewById(R.id.btnUSBCancel).setOnClickListener(usbCancelListener);

    // When Shell.SU.available() returned false, the USB tethering controls are disabled and greyed out.
    if (!hasRoot) {
      TextView tvUSB = ((TextView) findViewById(R.id.btnUSB));
      tvUSB.setEnabled(false);
      tvUSB.setClickable(false);
      tvUSB.setTextColor(getResources().getColor(R.color.gray));
      ImageButton ibSettings = ((ImageButton) findViewById(R.id.btnUSBSettings));
      ibSettings.setEnabled(false);
      ibSettings.setClickable(false);
      ibSettings.setImageResource(R.drawable.settings_disabled);
    }

    // Starts hidden; loading certificates can trigger certificateSelectedListener, which shows the
    // row if the selected certificate has no password.
    findViewById(R.id.llPassword).setVisibility(View.GONE);

    // setup certificates.
    loadCertificates();

    ((TextView) findViewById(R.id.tvUsingNetwork)).setText(R.string.wifi_connection_none);
    findViewById(R.id.tvUsingNetwork).setOnClickListener(networkClickListener);

    GalnoNoApplication twApp = (GalnoNoApplication) getApplication();
    GalnoNoService tws = twApp.getGalnoNoService();
    // With no bound service, login is replaced by a loading indicator until bindReceiver receives
    // the bind broadcast.
    if (tws == null) {
      findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
      findViewById(R.id.btnLogin).setVisibility(View.GONE);
    } else {
      findViewById(R.id.pbLoading).setVisibility(View.GONE);
      findViewById(R.id.btnLogin).setVisibility(View.VISIBLE);
    }

    showVersion();
  }

  /**
   * Sets up the module login page. Scanning, USB and manual address entry are hidden or disabled,
   * and login goes through directLoginListener and module discovery.
   */
  private void setupNoRadioView() {
    Button btnLogin = (Button) this.findViewById(R.id.btnLogin);
    btnLogin.setOnClickListener(directLoginListener);
    btnLogin.setEnabled(false);

    Button btnScan = (Button) this.findViewById(R.id.btnScanRadio);
    btnScan.setEnabled(false);
    btnScan.setVisibility(View.GONE);

    ((Button) findViewById(R.id.btnUSB)).setVisibility(View.GONE);
    ((ImageButton) findViewById(R.id.btnUSBSettings)).setVisibility(View.GONE);

    findViewById(R.id.tvLoginIpAddress).setEnabled(false);

    findViewById(R.id.tvCancel).setVisibility(View.GONE);

    // ensure password is not visible by default
    findViewById(R.id.llPassword).setVisibility(View.GONE);

    // setup certificates.
    loadCertificates();

    ((TextView) findViewById(R.id.tvUsingNetwork)).setText(R.string.module_connection);
    // The label is disabled, so the network listener attached on the next line does not receive
    // taps.
    findViewById(R.id.tvUsingNetwork).setEnabled(false);
    findViewById(R.id.tvUsingNetwork).setOnClickListener(networkClickListener);

    GalnoNoApplication twApp = (GalnoNoApplication) getApplication();
    GalnoNoService tws = twApp.getGalnoNoService();
    if (tws == null) {
      findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
      findViewById(R.id.btnLogin).setVisibility(View.GONE);
    } else {
      findViewById(R.id.pbLoading).setVisibility(View.GONE);
      findViewById(R.id.btnLogin).setVisibility(View.VISIBLE);
    }

    showVersion();
  }

  /**
   * Clears the list, attaches a new adapter and the selection listener, then fills the list.
   * notifyDataSetChanged is needed because items are added to the backing list after the adapter
   * was created.
   */
  private void loadCertificates() {

    certificates.clear();
    certificateAdapter =
        new ArrayAdapter<DeviceEntry>(this, android.R.layout.simple_spinner_dropdown_item,
            certificates);
    ((Spinner) findViewById(R.id.spCertificates)).setAdapter(certificateAdapter);
    ((Spinner) findViewById(R.id.spCertificates)).setOnItemSelectedListener(certificateSelectedListener);
    certificates.addAll(CertificateLoader.load(this));
    certificateAdapter.notifyDataSetChanged();
  }

  /**
   * Shows the version label followed by the package versionName; if the package lookup fails, the
   * label is left unchanged and the error is logged.
   */
  private void showVersion() {
    try {
      PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
      String version = pi.versionName;
      ((TextView) findViewById(R.id.tvVersionNo)).setText(String.format("%s %s",
          getString(R.string.version_no), version));
    } catch (NameNotFoundException e) {
      Log.e(logTag, "Error", e);
    }

  }

  /**
   * Same dialog as showErrorDialog, but with only the generic login error text.
   */
  final void showLoginError() {
    final Dialog dialogOk = new Dialog(LoginActivity.this, R.style.borderless_dialog);
    dialogOk.setContentView(R.layout.dialog_one_button);
    dialogOk.setCancelable(false);
    dialogOk.setCanceledOnTouchOutside(false);
    ((TextView) dialogOk.findViewById(R.id.tvTitle)).setText(R.string.dialog_login_error_title);
    ((TextView) dialogOk.findViewById(R.id.tvText)).setText(R.string.dialog_login_error);
    ((Button) dialogOk.findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialogOk.dismiss();
      }
    });
    dialogOk.show();
  }

  /**
   * Radio-view login. The typed address is saved before anything else, so it is remembered even if
   * login fails. Next the password is taken, an SSL context is built from the selected
   * certificate, and the same connect and authenticate steps as connectToService follow.
   */
  final void loginToRadio() {
    String ipAddress = ((TextView) findViewById(R.id.tvLoginIpAddress)).getText().toString();
    Toast.makeText(getApplication(), "IP address: " + ipAddress, Toast.LENGTH_LONG);
    // save ip address
    SharedPreferences prefs = getSharedPreferences("GalnoNo.TARC", MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("IP_ADDRESS", ipAddress);
    editor.commit();
    if (findViewById(R.id.llPassword).getVisibility() == View.VISIBLE) {
      EditText password = (EditText) findViewById(R.id.etLoginPassword);
      selectedCertificate.setPassword(password.getText().toString().trim());
    }

    // Only null is rejected, so an empty typed password still goes ahead to building the SSL
    // context.
    if (selectedCertificate.getPassword() == null) {
      Toast.makeText(getApplication(), getString(R.string.error_password), Toast.LENGTH_SHORT)
          .show();
    } else {
      // A new SSL context is built from the selected certificate on every login attempt.
      SSLContext sslContext = SslContextHelper.create(this, selectedCertificate);

      GalnoNoApplication twApp = (GalnoNoApplication) getApplication();
      GalnoNoApplication.getApi().connect(ipAddress, sslContext, new ConfigChangeCallback() {

        @Override
        public void onResponse(int configResult, String descr) {
          if (configResult == 200) {// success
            GalnoNoApplication.setSelectedNodeId(descr.replaceAll("\\s+", ""));
          } else {
            // failed to retrieve node identifier

            Toast.makeText(getApplication(), getString(R.string.error_retrieving_node_id) + configResult,
                Toast.LENGTH_SHORT).show();
          }
        }
      });

      // bayeux Login
      GalnoNoService service = twApp.getGalnoNoService();
      try {
        service.setSubscriptionListener(serviceListener);
        service.authenticate(ipAddress, sslContext);
        showProgress();
      } catch (Exception e) {
        Log.e(logTag, "Error", e);
        Toast.makeText(getApplication(), getString(R.string.error_bayeux_auth), Toast.LENGTH_SHORT)
            .show();
      }
    }
  }

  /**
   * Returns false when the Wi-Fi service is unavailable, and usbClickListener then goes straight
   * to USB setup.
   */
  final boolean isWifiEnabled() {
    WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

    if (wifi != null) {
      return wifi.isWifiEnabled();
    }

    return false;
  }

  /**
   * Offers three choices before tethering while Wi-Fi is on. Cancel does nothing, and the settings
   * button opens Wi-Fi settings without a request code, so onActivityResult is not involved.
   * Continue starts USB setup anyway.
   */
  final void showWifiWarning() {
    AlertDialog.Builder confirmDialog =
        new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Dialog))
            .setTitle(getString(R.string.rt_confirm_dialog_title))
            .setMessage(getString(R.string.rt_confirm_warning)).setIcon(R.drawable.ic_launcher)
            .setNegativeButton(getString(R.string.rt_confirm_dialog_cancel),
                new DialogInterface.OnClickListener() {

                  public void onClick(DialogInterface dialog, int which) {
                    // cancel operation
                  }

                })
            .setNeutralButton(getString(R.string.rt_confirm_dialog_goto_wifi_settings),
                new DialogInterface.OnClickListener() {

                  public void onClick(DialogInterface dialog, int which) {
                    // launch wifi settings
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                  }
                })
            .setPositiveButton(getString(R.string.rt_confirm_dialog_continue),
                new DialogInterface.OnClickListener() {

                  public void onClick(DialogInterface dialog, int which) {
                    startUsbSetup();
                  }
                });

    confirmDialog.show();
  }

  /**
   * Stops any scan discovery, cancels a previous tethering task and shows the progress page. It
   * then starts a new task reporting to usbProgressListener, so usbSetupTask holds only the newest
   * task.
   */
  final void startUsbSetup() {
    if (nsdDiscovery != null) {
      nsdDiscovery.stopDiscovery();
    }

    if (usbSetupTask != null) {
      usbSetupTask.cancel();
    }

    findViewById(R.id.pbUSBSetup).setVisibility(View.VISIBLE);
    showUsbProgress();

    usbSetupTask = new UsbTetherTask();
    usbSetupTask.setStateListener(usbProgressListener);
    usbSetupTask.execute(getApplicationContext());
  }

  /**
   * Page 1 of the flipper is the scan results list, page 0 the login form and page 2 USB progress.
   */
  final void showScanResults() {
    ViewFlipper flipper = (ViewFlipper) findViewById(R.id.vfLoginScanner);
    flipper.setInAnimation(LoginActivity.this, R.anim.in_from_right);
    flipper.setOutAnimation(LoginActivity.this, R.anim.out_to_left);
    flipper.setDisplayedChild(1);
  }

  /**
   * Shows page 2, where usbProgressListener writes status text.
   */
  private void showUsbProgress() {
    ViewFlipper flipper = (ViewFlipper) findViewById(R.id.vfLoginScanner);
    flipper.setInAnimation(LoginActivity.this, R.anim.in_from_right);
    flipper.setOutAnimation(LoginActivity.this, R.anim.out_to_left);
    flipper.setDisplayedChild(2);
  }

  /**
   * Rebuilds interfaceAddresses from the interfaces whose lowercased names start with wlan, eth,
   * rndis or usb. If enumeration throws SocketException, the list stays null and nothing is
   * recorded.
   */
  private void scanNetworkInterfaces() {
    NetworkInterface ifc;

    Enumeration<NetworkInterface> ifcList = null;
    interfaceAddresses.clear();

    try {

      ifcList = NetworkInterface.getNetworkInterfaces();
    } catch (SocketException e) {
      Log.e(logTag, "Error", e);

    }

    if (ifcList != null) {
      while (ifcList.hasMoreElements()) {
        ifc = ifcList.nextElement();
        String ifcName = ifc.getName().toLowerCase();
        if (ifcName.startsWith("wlan")) {
          recordInterfaceAddresses(ifc);
        } else if (ifcName.startsWith("eth")) {
          recordInterfaceAddresses(ifc);
        } else if (ifcName.startsWith("rndis")) {
          recordInterfaceAddresses(ifc);
        } else if (ifcName.startsWith("usb")) {
          recordInterfaceAddresses(ifc);
        }
      }
    }

  }

  /**
   * Used when checkModuleInstalled is true. Falls back to the first certificate when none was
   * selected, and certificates.get(0) throws IndexOutOfBoundsException if none were loaded. The
   * SSL context is set on the module discovery before discovering because the discovery callback
   * reads it back for the connection.
   */
  private void startCertificateLogin() {
    Spinner spDevices = (Spinner) findViewById(R.id.spCertificates);
    spDevices.setSelection(0);

    if (selectedCertificate == null) {
      selectedCertificate = certificates.get(0);
    }

    SSLContext sslContext = SslContextHelper.create(this, selectedCertificate);
    ModuleDiscovery discovery = GalnoNoApplication.getModuleDiscovery();
    discovery.setSslContext(sslContext);
    try {
      showProgress();
      discovery.discover(ipResultListener);
    } catch (Exception e) {
      hideProgress();
      Toast.makeText(getApplication(), getString(R.string.error_bayeux_auth), Toast.LENGTH_SHORT)
          .show();
    }
  }

  /**
   * Shows the progress overlay and sets FLAG_NOT_TOUCHABLE on the window, so the activity ignores
   * touches until hideProgress clears the flag. Every path that calls this must reach
   * hideProgress.
   */
  public void showProgress() {
    LinearLayout layout = (LinearLayout) findViewById(R.id.llProgress);
    layout.setFocusableInTouchMode(true);
    layout.setVisibility(View.VISIBLE);
    layout.bringToFront();
    findViewById(R.id.llContentHolder).invalidate();
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
  }

  /**
   * Restores touch input first, then hides the overlay.
   */
  public void hideProgress() {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    LinearLayout layout = (LinearLayout) findViewById(R.id.llProgress);
    layout.setVisibility(View.GONE);
  }

  /**
   * Only RESULT_OK results are handled. Request 99929 returns from Wi-Fi settings and request 0
   * from the numeric keyboard. Any other result code leaves the address unchanged.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (resultCode) {
      case RESULT_OK: {
        switch (requestCode) {
          case 99929:
            // after user has visited the wifi settings menu, go ahead and
            // pick the 0.2 assignment
            showIpAddress(ipPrefix + ".0.2");
            break;
          case 0:
            // user has returned from numeric keypad
            String value = data.getStringExtra(NumericKeyboardActivity.resultExtra);
            if (value != null && !value.isEmpty()) {
              if (value.contains(".")) {
                showIpAddress(value);
              } else {
                // short ip
                showIpAddress(buildIpAddress(Integer.parseInt(value.trim())));
              }
            }
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Rebuilds the layout for the new configuration. Any tethering task is detached and forgotten
   * first so it no longer writes to the old views. Setup and the mode-specific step then run
   * again, so in module mode discovery starts again.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (usbSetupTask != null) {
      usbSetupTask.setStateListener(null);
      usbSetupTask = null;
    }
    setContentView(R.layout.activity_login);
    setupLoginView();

    if (!ModuleLicenseChecker.checkModuleInstalled(this)) {
      scanNetworkInterfaces();
    } else {
      startCertificateLogin();
    }
  }

  /**
   * Applies the stored theme before setContentView so the layout is inflated with it. pendingIp is
   * read before setupLoginView, which needs it. Then the local broadcast receivers are registered,
   * the service bind is requested and the mode-specific step runs.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // onOptionsItemSelected writes 0 for dark and 1 for light; any other stored value also gives
    // dark.
    switch (getSharedPreferences("GalnoNo.TARC", MODE_PRIVATE).getInt("DEFAULT_THEME", 0)) {
      case 0:
        setTheme(R.style.TwDark);
        break;
      case 1:
        setTheme(R.style.TwLight);
        break;
      default:
        setTheme(R.style.TwDark);
        break;
    }

    setContentView(R.layout.activity_login);

    Intent intent = this.getIntent();
    if (intent != null) {
      pendingIp = intent.getStringExtra("GalnoNoApplication:CONNECT.INTENT.IP.EXTRA");
    }

    // listeners must exist before the views are wired up
    createListeners();
    setupLoginView();

    // Registered before bindTrellisService is called, so bind and connect broadcasts sent after
    // binding reach this activity.
    LocalBroadcastManager.getInstance(this).registerReceiver(bindReceiver,
        new IntentFilter("GalnoNoService:BIND.INTENT"));
    LocalBroadcastManager.getInstance(this).registerReceiver(rebindReceiver,
        new IntentFilter("GalnoNoService:REBIND.INTENT"));
    LocalBroadcastManager.getInstance(this).registerReceiver(connectReceiver,
        new IntentFilter("GalnoNoApplication:CONNECT.INTENT"));

    ((GalnoNoApplication) getApplication()).bindTrellisService();

    // In radio mode, the network label is refreshed from the current interfaces; in module mode,
    // certificate login starts at once.
    if (!ModuleLicenseChecker.checkModuleInstalled(this)) {
      scanNetworkInterfaces();
    } else {
      startCertificateLogin();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.theme_menu, menu);
    return true;
  }

  /**
   * Unregisters the three local broadcast receivers registered in onCreate and cancels any running
   * tethering task before the activity goes away.
   */
  @Override
  protected void onDestroy() {

    LocalBroadcastManager.getInstance(this).unregisterReceiver(bindReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(rebindReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(connectReceiver);

    if (usbSetupTask != null) {
      usbSetupTask.cancel();
      usbSetupTask = null;
    }
    super.onDestroy();
  }

  /**
   * Saves the chosen theme. It applies only the next time onCreate runs, which the toast tells the
   * user; other items go to the default handling.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handledEvent = true;
    SharedPreferences prefs = getSharedPreferences("GalnoNo.TARC", MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    switch (item.getItemId()) {
      case R.id.mnu_dark:
        editor.putInt("DEFAULT_THEME", 0);
        editor.commit();
        Toast.makeText(this, R.string.toast_theme_change_login, Toast.LENGTH_SHORT).show();
        break;
      case R.id.mnu_light:
        editor.putInt("DEFAULT_THEME", 1);
        editor.commit();
        Toast.makeText(this, R.string.toast_theme_change_login, Toast.LENGTH_SHORT).show();
        break;
      default: // leave default intact
        handledEvent = super.onOptionsItemSelected(item);
        break;
    }
    return handledEvent;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

}
