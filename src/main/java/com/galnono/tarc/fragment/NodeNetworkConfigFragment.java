/*
 * Lets the user edit a node's Wi-Fi SSID, passphrase, channel and SSID broadcasting, check the
 * input, and send the new settings to the node once a reboot is confirmed. handleActivityCreated
 * reads the node id and sets up the spinners and the save button, and handleResume fills the
 * fields from the node's current settings. A save click runs validateInputs, then
 * saveConfiguration, which builds new settings, writes them onto the node, keeps the old ones in
 * previousSettings and opens the reboot dialog. Yes sends the node through the API with
 * updateCallback; No or cancel puts previousSettings back. The flag saveInProgress is shared by
 * the dialog, the callback and handleDestroy.
 */
package com.galnono.tarc.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.tarc.R;
import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.model.Node;
import com.galnono.tarc.model.WifiSettings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ConfigChangeCallback;
import unnamed.ErrorCode;
import unnamed.NodeException;
import unnamed.SpinnerAdapter;

public class NodeNetworkConfigFragment extends BaseFragment {

    /**
     * Read from the arguments in handleActivityCreated; the node is looked up by this id each time
     * it is needed instead of being kept.
     */
    String nodeId;
    /**
     * Set when Yes shows the overlay and cleared by the callback; while true, the response also
     * hides the overlay and leaves the screen.
     */
    boolean saveInProgress = false;

    /**
     * The node's settings from before the new ones were applied, possibly null; they are put back
     * on No, on cancel or on a non-200 response.
     */
    WifiSettings previousSettings = null;

    /**
     * Any RuntimeException from checking or saving, including the NodeException for a deleted
     * node, goes to handleError instead of escaping the click.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (validateInputs()) {
                    saveConfiguration();
                }
            } catch (RuntimeException ex) {
                handleError(ex);
            }
        }
    };

    /**
     * The id goes into the arguments bundle, which Android keeps when the fragment is recreated;
     * handleActivityCreated reads it back under the same key.
     */
    public static NodeNetworkConfigFragment newInstance(String nodeId) {
        NodeNetworkConfigFragment fragment = new NodeNetworkConfigFragment();
        Bundle args = new Bundle();
        args.putString("nodeId", nodeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_node_network_config, container, false);
    }

    /**
     * Does nothing until the view exists, and leaves the fields unchanged if the node has no Wi-Fi
     * settings. The channel number is used directly as the spinner position, so channel 6 selects
     * the seventh entry.
     */
    private void populateView(Node node) {
        View view = getView();
        if (view != null) {
            WifiSettings settings = node.getWifiSettings();

            if (settings != null) {
                ((EditText) view.findViewById(R.id.etWifiSsid)).setText(settings.getSsid());
                ((EditText) view.findViewById(R.id.etWifiPassword)).setText(settings.getPassphrase());
                ((Spinner) view.findViewById(R.id.spWifiChannel)).setSelection(settings.getChannel());
                // Position 0 means the SSID is hidden and 1 means it is broadcast;
                // saveConfiguration reads the same mapping back.
                if (!settings.isBroadcastSsid())
                    ((Spinner) view.findViewById(R.id.spWifiBroadcasting)).setSelection(0);
                else
                    ((Spinner) view.findViewById(R.id.spWifiBroadcasting)).setSelection(1);
            }
            Log.d("TARC-NodeNetConfigFrag", "Config Loaded into View");
        }
    }

    /**
     * Expects the node to hold the new settings already, so that Yes only has to send it and No
     * only has to restore previousSettings.
     */
    private void showRebootDialog(final Node node, String message) {
        final Dialog dialog = new Dialog(getActivity(), R.style.borderless_dialog);
        dialog.setContentView(R.layout.dialog_two_buttons);
        ((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.dialog_confirm_reboot_title);
        ((TextView) dialog.findViewById(R.id.tvText)).setText(message);

        Button cancel = (Button) dialog.findViewById(R.id.btnCancel);
        cancel.setText(getString(R.string.no));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restore the settings the node had before editing
                node.setWifiSettings(previousSettings);
                dialog.dismiss();
            }
        });
        // Back or a touch outside cancels as No does
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                cancel.performClick();
            }
        });

        Button save = (Button) dialog.findViewById(R.id.btnOk);
        save.setText(getString(R.string.yes));
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The node passed here carries the new settings; the result arrives later in
                // updateCallback.
                GalnoNoApplication.getApi().setWifiConfiguration(node, updateCallback);
                // If a save is already pending, the overlay is not shown a second time.
                if (!saveInProgress) {
                    ((MainActivity) getActivity()).showOverlay();
                    saveInProgress = true;
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * populateView selects positions in these spinners, so their adapters must be set before it
     * runs.
     */
    private void setupSpinners() {
        View view = getView();
        if (view != null) {
            Resources res = getResources();
            int textColor = res.getColor(R.color.white);
            // Position 0 of this list is taken as broadcasting off, and any other position as on.
            String[] broadcastValues = res.getStringArray(R.array.ProgrammingValues);
            SpinnerAdapter broadcastAdapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item, broadcastValues, textColor);
            Spinner spBroadcasting = ((Spinner) view.findViewById(R.id.spWifiBroadcasting));
            spBroadcasting.setAdapter(broadcastAdapter);

            String[] wifiChannelValues = res.getStringArray(R.array.WifiChannelValues);
            SpinnerAdapter wifiChannelAdapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item, wifiChannelValues, textColor);
            Spinner spWifiChannel = ((Spinner) view.findViewById(R.id.spWifiChannel));
            spWifiChannel.setAdapter(wifiChannelAdapter);
            view.findViewById(R.id.btnSave).setOnClickListener(saveClickListener);
        }
    }

    /**
     * Authentication, cipher and protocol are fixed values. Only the SSID, passphrase, channel and
     * broadcast choice come from the form, trimmed the same way validateInputs trims them.
     */
    final void saveConfiguration() {
        WifiSettings newSettings = new WifiSettings();
        newSettings.setAuthentication("open");
        newSettings.setCipher("aes-ccmp");
        newSettings.setProtocol("wpa2");

        View view = getView();
        if (view != null) {

            newSettings.setSsid(((EditText) view.findViewById(R.id.etWifiSsid)).getText().toString().trim());
            newSettings.setPassphrase(((EditText) view.findViewById(R.id.etWifiPassword)).getText().toString().trim());

            // The channel is parsed from the selected item's text, so "11" gives 11. Text that is
            // not an integer is logged and saved as channel 0.
            try {
                newSettings.setChannel(
                        Integer.valueOf(((Spinner) view.findViewById(R.id.spWifiChannel))
                                .getSelectedItem().toString()));
            } catch (NumberFormatException ex) {
                Log.e("TARC-NodeNetConfigFrag", "Error", ex);
                newSettings.setChannel(0);
            }
            if (((Spinner) view.findViewById(R.id.spWifiBroadcasting)).getSelectedItemPosition() == 0)
                newSettings.setBroadcastSsid(false);
            else
                newSettings.setBroadcastSsid(true);

            // A deleted node stops the save before anything on it changes; the exception carries
            // the action and node name for handleError.
            Node node = GalnoNoApplication.getNode(nodeId);
            if (node.isDeleted()) {
                NodeException exception = new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
                exception.putDetail("ACTION", "save configuration");
                exception.putDetail("NAME", node.getStatus().getName());
                throw exception;
            }

            String message;
            // Editing the currently selected node uses a different reboot warning.
            if (GalnoNoApplication.getSelectedNodeId().equals(nodeId)) {
                message = getString(R.string.dialog_confirm_reboot_agent);
            } else {
                message = getString(R.string.dialog_confirm_reboot);
            }

            // Captured before the node is overwritten so the dialog and the callback can restore
            // it.
            previousSettings = node.getWifiSettings();
            if (previousSettings != null) {
                // Identical settings send nothing and open no dialog; only a log line is written.
                if (previousSettings.isSameAs(newSettings)) {
                    Log.d("TARC-NodeNetConfigFrag", "Config hasnt changed");
                } else {
                    node.setWifiSettings(newSettings);
                    showRebootDialog(node, message);
                }
            } else {
                node.setWifiSettings(newSettings);
                showRebootDialog(node, message);
            }
        }
    }

    /**
     * Returns true only when the view exists and both fields pass. The password is checked only
     * after the SSID passes, so only the first failing field gets an error.
     */
    final boolean validateInputs() {
        boolean validInput = false;

        View view = getView();
        if (view != null) {
            // Checks use trimmed text, as saveConfiguration saves it.
            String text = ((EditText) view.findViewById(R.id.etWifiSsid)).getText().toString().trim();
            if (!text.isEmpty()) {
                // Only letters and digits are allowed, so "Home2G" passes and "My Wifi" fails
                // because of the space.
                Pattern pattern = Pattern.compile("^[a-zA-Z0-9]*$");
                Matcher matcher = pattern.matcher(text);
                if (!matcher.matches()) {
                    ((EditText) view.findViewById(R.id.etWifiSsid)).setError(getString(R.string.wifi_ssid_match));
                } else {
                    validInput = true;
                }
            } else {
                ((EditText) view.findViewById(R.id.etWifiSsid)).setError(getString(R.string.wifi_ssid_empty));
            }

            if (validInput) {
                validInput = false;

                text = ((EditText) view.findViewById(R.id.etWifiPassword)).getText().toString().trim();
                if (!text.isEmpty()) {
                    // The length is measured after trimming, so a 7-character passphrase fails,
                    // and 8 to 64 characters go on to the character check.
                    if (text.length() < 8 || text.length() > 64) {
                        ((EditText) view.findViewById(R.id.etWifiPassword)).setError(getString(R.string.wifi_password_length));
                    } else {
                        // Every character must fall in an allowed set of letters, digits, space
                        // and the listed punctuation.
                        Pattern pattern = Pattern.compile("^[A-Za-z0-9[\\\\]^$.,|?*+()~!@%&_<>/{};: -]*$");
                        Matcher matcher = pattern.matcher(text);
                        if (!matcher.matches()) {
                            ((EditText) view.findViewById(R.id.etWifiPassword)).setError(getString(R.string.wifi_password_match));
                        } else {
                            validInput = true;
                        }
                    }
                } else {
                    ((EditText) view.findViewById(R.id.etWifiPassword)).setError(getString(R.string.wifi_password_empty));
                }
            }
        }

        return validInput;
    }

    /**
     * Handles the node's answer to setWifiConfiguration.
     */
    ConfigChangeCallback updateCallback = new ConfigChangeCallback() {
        @Override
        public void onResponse(int statusCode, String reasonPhrase) {
            try {
                // True means this answer ends the save started by Yes: hide the overlay, report,
                // then leave the screen. Otherwise it only reports and restores on failure.
                if (saveInProgress) {

                    try {
                        // The flag is cleared before hideOverlay, so it is reset even when a
                        // missing activity throws NullPointerException.
                        saveInProgress = false;
                        ((MainActivity) getActivity()).hideOverlay();
                    } catch (NullPointerException ex) {
                        Log.e("TARC-NodeNetConfigFrag", "Error", ex);
                    }

                    try {
                        // Only 200 counts as success; any other code puts previousSettings back on
                        // the node, looked up again by id.
                        if (statusCode == 200) {
                            Toast.makeText(getActivity(), getString(R.string.node_updated),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            GalnoNoApplication.getNode(nodeId).setWifiSettings(previousSettings);
                            Toast.makeText(getActivity(), getString(R.string.error_updating_node),
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (IllegalStateException ex) {
                        // getString throws IllegalStateException when the fragment is no longer
                        // attached; the message is then only logged.
                        Log.e("TARC-NodeNetConfigFrag", "Error", ex);
                    }

                    try {
                        // Returns to the previous screen once the save has finished, whether it
                        // succeeded or failed.
                        getFragmentManager().popBackStack();
                    } catch (IllegalStateException | NullPointerException ex) {
                        Log.e("TARC-NodeNetConfigFrag", "Error", ex);
                    }
                } else {
                    try {
                        if (statusCode == 200) {
                            Toast.makeText(getActivity(), getString(R.string.node_updated),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            GalnoNoApplication.getNode(nodeId).setWifiSettings(previousSettings);
                            Toast.makeText(getActivity(), getString(R.string.error_updating_node),
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (IllegalStateException ex) {
                        Log.e("TARC-NodeNetConfigFrag", "Error: Could not make toast", ex);
                    }
                }
            } catch (RuntimeException ex) {
                // Anything else thrown while handling the response is passed to handleError.
                handleError(ex);
            }
        }
    };

    @Override
    protected void handleResume() {
        // The fields are filled before the deleted check, so a deleted node's values are still
        // shown before the exception is thrown.
        Node node = GalnoNoApplication.getNode(nodeId);
        populateView(node);
        if (node.isDeleted()) {
            NodeException exception = new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
            exception.putDetail("ACTION", "update view");
            exception.putDetail("NAME", node.getStatus().getName());
            throw exception;
        }
    }

    @Override
    protected void handleActivityCreated(Bundle savedInstanceState) {
        // A missing argument leaves nodeId null.
        nodeId = getArguments().getString("nodeId", null);
        setupSpinners();
    }

    @Override
    protected void handleDestroy() {
        // With the flag cleared, a response that arrives later takes the branch that neither hides
        // the overlay nor pops the back stack.
        if (saveInProgress) {
            saveInProgress = false;
        }
    }
}
