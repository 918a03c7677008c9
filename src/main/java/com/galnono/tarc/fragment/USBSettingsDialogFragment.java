/*
 * Reads the stored USB link mode and static address fields into the dialog's views. The DHCP and
 * Static radio buttons show or hide the static fields and set dhcpEnabled. OK reads that flag as
 * well. onCreateView must inflate rootView and attach the click listeners before onActivityCreated
 * fills the views from the saved values. The dialog closes only after the values have been saved.
 */
package com.galnono.tarc.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.galnono.tarc.R;

import unnamed.InetAddressValidator;

/**
 * Dialog to choose DHCP or a static address for the USB link. Settings live in the private
 * "GalnoNo.TARC" preferences and are written only when OK passes the checks.
 */
public class USBSettingsDialogFragment extends DialogFragment {
    public static final String TAG = "tarc " + USBSettingsDialogFragment.class.getSimpleName();

    /**
     * Inflated layout, kept so the listeners and loadSettings can look up child views.
     */
    View rootView;
    /**
     * Current mode: it starts from the stored value and is changed by the radio buttons. It
     * decides whether OK checks and saves the static fields.
     */
    boolean dhcpEnabled;

    private void loadSettings() {
        View view = getView();
        if (view != null) {
            Drawable settingsIcon = getActivity().getResources().getDrawable(R.drawable.settings);
            assert settingsIcon != null;
            settingsIcon.setBounds(0, 0, settingsIcon.getIntrinsicWidth() / 2,
                    settingsIcon.getIntrinsicHeight() / 2);
            SharedPreferences prefs = getActivity().getSharedPreferences(
                    "GalnoNo.TARC", Context.MODE_PRIVATE);
            dhcpEnabled = prefs.getBoolean("USB_DHCP_ENABLED", true);
            String usbStaticIPAddress = prefs.getString("USB_STATIC_IP_ADDRESS", "10.1.2.3");
            int usbNetworkPrefix = prefs.getInt("USB_STATIC_NETWORK_PREFIX", 16);
            String usbStaticGateway = prefs.getString("USB_STATIC_GATEWAY", "10.1.0.1");
            String usbStaticDNS = prefs.getString("USB_STATIC_DNS", "8.8.8.8");
            rootView.findViewById(R.id.rbStatic).setSelected(!dhcpEnabled);
            View staticLayout = rootView.findViewById(R.id.llUSBStaticLayout);
            // Checking one radio button and setting the visibility here makes the first screen
            // match the stored mode without a click.
            if (dhcpEnabled) {
                staticLayout.setVisibility(View.GONE);
                RadioButton button = (RadioButton) rootView.findViewById(R.id.rbDHCP);
                button.setChecked(true);
            }
            else {
                staticLayout.setVisibility(View.VISIBLE);
                RadioButton button = (RadioButton) rootView.findViewById(R.id.rbStatic);
                button.setChecked(true);
            }
            EditText et = (EditText) rootView.findViewById(R.id.etUSBIPAddress);
            et.setText(usbStaticIPAddress);
            et = (EditText) rootView.findViewById(R.id.etUsbGateway);
            et.setText(usbStaticGateway);
            et = (EditText) rootView.findViewById(R.id.etUsbNetworkPrefixLen);
            et.setText(Integer.toString(usbNetworkPrefix));
            et = (EditText) rootView.findViewById(R.id.etUsbDNS);
            et.setText(usbStaticDNS);

            // Clears focus so that no edit field starts out focused when the dialog opens.
            view.clearFocus();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.borderless_dialog);
    }

    /**
     * Only the two radio ids are handled; any other view id leaves the state unchanged.
     */
    private View.OnClickListener radioListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.rbDHCP:
                    rootView.findViewById(R.id.llUSBStaticLayout).setVisibility(View.GONE);
                    dhcpEnabled = true;
                    break;
                case R.id.rbStatic:
                    rootView.findViewById(R.id.llUSBStaticLayout).setVisibility(View.VISIBLE);
                    dhcpEnabled = false;
                    break;
            }
        }
    };

    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean flagError = false;
            EditText et = (EditText) rootView.findViewById(R.id.etUSBIPAddress);
            String usbStaticIPAddress = et.getText().toString();

            et = (EditText) rootView.findViewById(R.id.etUsbGateway);
            String usbStaticGateway = et.getText().toString();

            // The prefix is parsed in both modes, so text that is not a number blocks saving even
            // when DHCP is selected. Parsing then returns before anything is written.
            et = (EditText) rootView.findViewById(R.id.etUsbNetworkPrefixLen);
            String prefixString = et.getText().toString();
            int usbNetworkPrefix = 16;
            try {
                usbNetworkPrefix = Integer.parseInt(prefixString);
            } catch (Exception e) {
                android.util.Log.e(TAG, "Error converting Network Prefix value:" + prefixString);
                Toast.makeText(getActivity(), "Invalid configuration. Please correct invalid values and press OK again", Toast.LENGTH_LONG).show();
                return;
            }

            et = (EditText) rootView.findViewById(R.id.etUsbDNS);
            String usbStaticDNS = et.getText().toString();

            InetAddressValidator ipv4Validator = InetAddressValidator.getInstance();
            // In static mode every field must pass. The address, gateway and DNS must be IPv4
            // strings, and the prefix must be in 1..16. For example, a prefix of 24 sets flagError
            // and the dialog stays open.
            if (!dhcpEnabled) {
                flagError |= (!ipv4Validator.isValidIpv4(usbStaticIPAddress));
                flagError |= usbNetworkPrefix > 16;
                flagError |= usbNetworkPrefix < 1;
                flagError |= (!ipv4Validator.isValidIpv4(usbStaticGateway));
                flagError |= (!ipv4Validator.isValidIpv4(usbStaticDNS));

                if (flagError) {
                    Toast.makeText(getActivity(), "Invalid configuration. Please correct invalid values and press OK again", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            SharedPreferences prefs = getActivity().getSharedPreferences(
                    "GalnoNo.TARC", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("USB_DHCP_ENABLED", dhcpEnabled);
            // In DHCP mode only the flag is written. The earlier static values stay stored and are
            // shown the next time the dialog opens.
            if (!dhcpEnabled) {
                editor.putString("USB_STATIC_IP_ADDRESS", usbStaticIPAddress);
                editor.putString("USB_STATIC_GATEWAY", usbStaticGateway);
                editor.putInt("USB_STATIC_NETWORK_PREFIX", usbNetworkPrefix);
                editor.putString("USB_STATIC_DNS", usbStaticDNS);
            }
            // commit writes synchronously, so the values are stored before the dialog is
            // dismissed.
            editor.commit();
            dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The listeners are attached here, at inflate time, so they are in place before
        // loadSettings runs from onActivityCreated.
        rootView = inflater.inflate(R.layout.dialog_fragment_usb_settings, container, false);
        rootView.findViewById(R.id.rbDHCP).setOnClickListener(radioListener);
        rootView.findViewById(R.id.rbStatic).setOnClickListener(radioListener);
        rootView.findViewById(R.id.btnOK).setOnClickListener(okListener);
        return rootView;
    }
}
