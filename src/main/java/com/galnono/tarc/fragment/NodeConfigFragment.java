/*
 * Shows and edits the settings of one network node, picked by the node id passed in the fragment
 * arguments. When the activity is created, the id is read and every spinner gets a default adapter
 * from string arrays. On resume, the node is fetched from the application and its status is copied
 * into the widgets, and the operational mode, GPS and headset spinners are rebuilt from the
 * matching device catalog entry. Save checks the alias and symbol, then builds a new status from
 * the widgets, falling back to old values. It either asks to confirm a reboot when the operational
 * mode changes or sends the update at once. The updatePending flag links a sent update to the
 * overlay on the main activity and to the response callback, which hides the overlay, shows a
 * result toast and pops the back stack.
 */
package com.galnono.tarc.fragment;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.tarc.R;
import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.model.HeadsetType;
import com.galnono.tarc.model.LocationSource;
import com.galnono.tarc.model.Node;
import com.galnono.tarc.model.NodeStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ConfigChangeCallback;
import unnamed.DeviceCapabilities;
import unnamed.DeviceCatalog;
import unnamed.DeviceUtils;
import unnamed.ErrorCode;
import unnamed.KeyPetitionModel;
import unnamed.NodeException;
import unnamed.SettingOptions;
import unnamed.SpinnerAdapter;
import unnamed.WideBandLoad;

/**
 * The listeners are static nested classes that hold a reference to this fragment. They reach its
 * package-private members nodeId, updatePending, commandResultListener, isValidCot, validateForm
 * and saveConfig directly, which is why those are not private.
 */
public class NodeConfigFragment extends BaseFragment {

    /**
     * Read from the "nodeId" argument in handleActivityCreated. Every node lookup in this class,
     * including those in handleResume, saveConfig and the rekey listener, goes through this id.
     */
    String nodeId;
    /**
     * True from the moment an update is sent and the overlay is shown until the response callback
     * or handleDestroy clears it. It stops a second overlay being shown for overlapping updates.
     * It also decides whether the callback hides the overlay and pops the back stack.
     */
    boolean updatePending = false;
    /**
     * A symbol set from outside through setCotOverride. When non-null, populateView puts it in the
     * symbol field in place of the symbol stored in the node status.
     */
    private String cotOverride;

    /**
     * The id travels in the arguments bundle, so it survives the system recreating the fragment.
     * handleActivityCreated reads it back under the same key.
     */
    public static NodeConfigFragment newInstance(String nodeId) {
        NodeConfigFragment f = new NodeConfigFragment();
        Bundle args = new Bundle();
        args.putString("nodeId", nodeId);
        f.setArguments(args);
        return f;
    }

    /**
     * When this node is the application's selected node, the agent text is returned whatever the
     * flag says. Otherwise the flag chooses between the operations text and the plain reboot text.
     * The result of getSelectedNodeId is dereferenced, so it must not be null.
     */
    private String getRebootMessage(boolean reboot) {
        if(GalnoNoApplication.getSelectedNodeId().equals(nodeId)) {
            return getString(R.string.dialog_confirm_reboot_agent);
        } else if(reboot) {
            return getString(R.string.dialog_confirm_reboot_operations);
        } else {
            return getString(R.string.dialog_confirm_reboot);
        }
    }

    /**
     * Hides the volume and headset controls for the TW-640.
     */
    private void hideUnsupportedControls(View v, String model) {
        // The model is matched against the node name that populateView passes in. Both the layout
        // rows and the spinners themselves are hidden. saveConfig checks the spinners' own
        // visibility and, for a hidden spinner, keeps the old volume and headset values.
        if (v != null && model != null && model.equals("TW-640")) {
            LinearLayout llVolumeConfig = (LinearLayout) v.findViewById(R.id.llVolumeConfig);
            if (llVolumeConfig != null) {
                llVolumeConfig.setVisibility(View.GONE);
            }

            Spinner spVolume = (Spinner) v.findViewById(R.id.spVolume);
            if (spVolume != null) {
                spVolume.setVisibility(View.GONE);
            }

            LinearLayout llHeadsetConfig = (LinearLayout) v.findViewById(R.id.llHeadsetConfig);
            if (llHeadsetConfig != null) {
                llHeadsetConfig.setVisibility(View.GONE);
            }

            Spinner spHeadset = (Spinner) v.findViewById(R.id.spHeadset);
            if (spHeadset != null) {
                spHeadset.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies a node's status into the widgets. It returns without change when the node or the view
     * is null. With a null status, only the model-based hiding runs. It must run after
     * setupSpinners, because it casts each spinner's adapter to ArrayAdapter and looks positions
     * up in it.
     */
    private void populateView(Node n) {
        if (n == null) {
            return;
        }

        View v = getView();

        if (v == null) {
            return;
        }

        hideUnsupportedControls(v, n.getName());

        NodeStatus nodeStatus = n.getStatus();
        if (nodeStatus != null) {
            // Swaps in the catalog options for this model before any positions are looked up
            // below, so the mode, GPS and headset lookups match against that model's own labels.
            populateDeviceSpinners(n);
            EditText etAlias = (EditText) v.findViewById(R.id.etAlias);
            etAlias.setText(nodeStatus.getAlias());

            //Operational Values
            String opValue = DeviceUtils.normalizeModel(n.getName(), nodeStatus.getOperationalMode());
            //UpperCase first letter
            opValue = opValue.substring(0, 1).toUpperCase() + opValue.substring(1);
            // The match is by exact label. The normalized mode is capitalised first, so a mode
            // "abc" is looked up as "Abc". A label that is not in the adapter gives position -1.
            ArrayAdapter<String> myAdap = (ArrayAdapter<String>) ((Spinner) v.findViewById(R.id.spOperations)).getAdapter();
            int spinnerPosition = myAdap.getPosition(opValue);
            ((Spinner) v.findViewById(R.id.spOperations)).setSelection(spinnerPosition);

            // update symbol display
            if (cotOverride != null) {
                ((EditText) v.findViewById(R.id.etCoT)).setText(cotOverride);
            } else {
                ((EditText) v.findViewById(R.id.etCoT)).setText(nodeStatus.getCoTSymbol());
            }

            // Priorities 1 to 3 are active and map to spinner position 4 minus the priority, so
            // priority 3 selects position 1 and priority 1 selects position 3. Position 0 is left
            // for saveConfig, which reads it as "keep the old priority". Any other value, 0 for
            // instance, unchecks the box, hides the spinner and preselects position 1.
            final int commandPriority = nodeStatus.getCommandPriority();
            if (commandPriority < 1 || commandPriority > 3) {
                //Inactive
                ((CheckBox) v.findViewById(R.id.cbCommandNode)).setChecked(false);
                // INVISIBLE keeps the spinner's space in the layout, so the row does not shift
                // when the checkbox toggles it. setChecked also fires CommandNodeCheckListener
                // when the state changes, and that listener sets the same visibility.
                v.findViewById(R.id.spCommandNode).setVisibility(View.INVISIBLE);
                ((Spinner) v.findViewById(R.id.spCommandNode)).setSelection(1);
            } else {
                ((CheckBox) v.findViewById(R.id.cbCommandNode)).setChecked(true);
                v.findViewById(R.id.spCommandNode).setVisibility(View.VISIBLE);
                ((Spinner) v.findViewById(R.id.spCommandNode)).setSelection(4 - commandPriority);
            }

            // GPS off maps to "Off" and GPS on to "On"; GPS and antenna both powered map to "On
            // With Powered Antenna". A powered antenna with the GPS off matches no label and keeps
            // index -1.
            boolean bAntennaPowered = nodeStatus.isGpsAntennaPowered();
            boolean bGpsPowered = nodeStatus.isGpsPowered();
            int index = -1;

            ArrayAdapter<String> aa = (ArrayAdapter<String>) ((Spinner)v.findViewById(R.id.spGPS)).getAdapter();
            if (!bAntennaPowered) {
                if (!bGpsPowered) {
                    index = aa.getPosition("Off");
                } else {
                    index = aa.getPosition("On");
                }
            } else {
                if (bGpsPowered) {
                    index = aa.getPosition("On With Powered Antenna");
                }
            }

            ((Spinner) v.findViewById(R.id.spGPS)).setSelection(index);

            //get from device - get capabilities
            WideBandLoad wbl = n.getConfiguration().getActiveLoad().getWideBand();
            // When the active load has wide-band data, the voice channel spinner is rebuilt with
            // labels "1" to N for N channels, replacing the array installed by setupSpinners. For
            // example, 3 channels give the labels "1", "2" and "3".
            if (wbl != null) {
                List<String> dispVC = new ArrayList<String>();
                for (int i = 1; i <= wbl.getVoiceChannels().size(); i++) {
                    dispVC.add(String.valueOf(i));
                }

                int defaultTextColor = getResources().getColor(R.color.white);
                SpinnerAdapter voiceChannelsAdap = new SpinnerAdapter(
                        getActivity(),
                        R.layout.spinner_item,
                        dispVC.toArray(new String[dispVC.size()]),
                        defaultTextColor);
                ((Spinner) v.findViewById(R.id.spVoiceChannel)).setAdapter(voiceChannelsAdap);
            }

            // The stored channel is zero-based while the labels start at 1. Id 0 selects position
            // 0, labelled "1", and saveConfig subtracts one from the selected label to convert
            // back. An id of -1 hides the channel row instead of selecting anything.
            int voiceChannelId = Integer.parseInt(nodeStatus.getVoiceChannel());
            if (voiceChannelId == -1) {
                (v.findViewById(R.id.llChannelConfig)).setVisibility(View.GONE);
            } else {
                ((Spinner) v.findViewById(R.id.spVoiceChannel)).setSelection(Integer.parseInt(nodeStatus.getVoiceChannel()));
            }

            ((Spinner) v.findViewById(R.id.spVolume)).setSelection(nodeStatus.getAudioVolume() + 1);

            // The headset and the minimum GPS source are stored as codes. An unknown code leaves
            // that spinner as it was.
            HeadsetType headsetType = HeadsetType.fromCode(nodeStatus.getHeadset());
            if(headsetType != null) {
                // getPosition returns -1 when the display name is not among this model's catalog
                // labels.
                ArrayAdapter<String> aaHeadset = (ArrayAdapter<String>) ((Spinner)v.findViewById(R.id.spHeadset)).getAdapter();
                int pos = aaHeadset.getPosition(headsetType.getDisplayName());
                ((Spinner) v.findViewById(R.id.spHeadset)).setSelection(pos);
            }

            ((CheckBox) v.findViewById(R.id.cbNetworkAudibles)).setChecked(nodeStatus.isNetworkAudiblesOn());

            LocationSource locationSource = LocationSource.fromCode(nodeStatus.getMinGpsSource());
            if(locationSource != null) {
                ArrayAdapter<String> aaLocation = (ArrayAdapter<String>) ((Spinner)v.findViewById(R.id.spMinPLISource)).getAdapter();
                int pos = aaLocation.getPosition(locationSource.getDisplayName());
                ((Spinner) v.findViewById(R.id.spMinPLISource)).setSelection(pos);
            }
        }

        // Logged even when the status was null and nothing but the hiding step ran.
        Log.d("TARC-NodeConfigFrag", "Config Loaded into View");
    }

    /**
     * Builds a two-button dialog. No only dismisses it. Yes sends the prepared update from oldNode
     * to newNode and shows the overlay, exactly as saveConfig's direct path does. Nothing is sent
     * unless yes is pressed.
     */
    private void showRebootDialog(final Node oldNode, final Node newNode, String text) {
        Dialog dialog = new Dialog(getActivity(), R.style.borderless_dialog);
        dialog.setContentView(R.layout.dialog_two_buttons);
        ((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.dialog_confirm_reboot_title);
        ((TextView) dialog.findViewById(R.id.tvText)).setText(text);
        Button btnNo = (Button) dialog.findViewById(R.id.btnCancel);
        btnNo.setText(getString(R.string.no));
        btnNo.setOnClickListener(new RebootNoListener(this, dialog));

        Button btnYes = (Button) dialog.findViewById(R.id.btnOk);
        btnYes.setText(getString(R.string.yes));
        btnYes.setOnClickListener(new RebootYesListener(this, oldNode, newNode, dialog));

        dialog.show();
    }

    /**
     * Finds the catalog entry whose device name, trimmed and compared case-insensitively, equals
     * the node name. Its options go to the spinners whose setting URL matches, and other URLs are
     * ignored. When no entry matches, the spinners keep their setupSpinners adapters. Any
     * exception is logged and swallowed, so a catalog failure leaves the view partly filled rather
     * than stopping populateView.
     */
    private void populateDeviceSpinners(Node node) {
        //populate spinners with values for this node.
        try {
            View v = getView();
            if (v != null) {
                int defaultTextColor = getResources().getColor(R.color.white);

                // iterate through capabilities
                for (DeviceCapabilities dc : DeviceCatalog.getDeviceCapabilities(getActivity())) {
                    // find capability that matches node type
                    if (dc.getDevice().trim().equalsIgnoreCase(node.getName())) {

                        // populate spinners
                        for (SettingOptions so : dc.getSettings()) {
                            // The display options keep their catalog order, and that order fixes
                            // the positions that populateView later looks up by label.
                            String[] options = so.getOptionDisplay().toArray(new String[so.getOptionDisplay().size()]);

                            SpinnerAdapter adapter =
                                    new SpinnerAdapter(getActivity(), R.layout.spinner_item, options, defaultTextColor);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            // headset
                            if (so.getSettingUrl().equalsIgnoreCase("device/headset")) {
                                ((Spinner) v.findViewById(R.id.spHeadset)).setAdapter(adapter);
                            }

                            // operational mode
                            if (so.getSettingUrl().equalsIgnoreCase("device/operational_mode")) {
                                ((Spinner) v.findViewById(R.id.spOperations)).setAdapter(adapter);
                            }
                            // GPS
                            if (so.getSettingUrl().equalsIgnoreCase("device/gps/power")) {
                                ((Spinner) v.findViewById(R.id.spGPS)).setAdapter(adapter);
                            }
                        }

                        // only the first matching capability is used
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("TARC-NodeConfigFrag", "Error", ex);
        }
    }

    /**
     * A symbol is valid when it starts with "a-", does not end with "-", and contains only ASCII
     * letters and hyphens. For example, "a-f-G" passes, "a-f-" fails on the trailing hyphen,
     * "a-f1" fails on the digit, and "b-f" fails on the prefix. The same rule drives the live
     * field colouring, the chooser's starting symbol and form validation.
     */
    final boolean isValidCot(String cot) {
        Pattern invalidCharacterPattern = Pattern.compile("[^a-zA-Z-]");
        Matcher invalidCharacterMatcher = invalidCharacterPattern.matcher(cot);
        boolean foundInvalidCharacter = invalidCharacterMatcher.find();
        return cot.startsWith("a-") && !cot.endsWith("-") && !foundInvalidCharacter;
    }

    /**
     * Gives every spinner its default adapter from string array resources. It attaches the
     * listeners for the command node checkbox, the symbol field, the symbol chooser and the save
     * and rekey buttons. When the view is null it returns with nothing set up. populateView later
     * replaces some of these adapters from catalog and wide-band data.
     */
    private void setupSpinners() {
        View v = getView();
        if (v == null) {
            return;
        }

        //Setup Spinners based on arrays.
        Resources res = getResources();
        int defaultTextColor = res.getColor(R.color.white);
        String[] opValues = res.getStringArray(R.array.OperationalValues);
        SpinnerAdapter adapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item, opValues, defaultTextColor);
        ((Spinner) v.findViewById(R.id.spOperations)).setAdapter(adapter);

        //Command Node checkbox
        ((CheckBox) v.findViewById(R.id.cbCommandNode)).setOnCheckedChangeListener(new CommandNodeCheckListener(this, v));

        // In saveConfig, position i of this array is read as priority 4 minus i, and position 0
        // means keep the old priority.
        String[] cnValues = res.getStringArray(R.array.CommandNodeSelections);
        adapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item, cnValues, defaultTextColor);
        ((Spinner) v.findViewById(R.id.spCommandNode)).setAdapter(adapter);

        String[] gpsValues = res.getStringArray(R.array.GPSValues);
        adapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item, gpsValues, defaultTextColor);
        ((Spinner) v.findViewById(R.id.spGPS)).setAdapter(adapter);

        // populateView selects position volume + 1, so volume 0 selects position 1. saveConfig
        // stores the selected label parsed as a number, and a label that does not parse keeps the
        // old volume.
        String[] volValues = res.getStringArray(R.array.VolumeValues);
        adapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item, volValues, defaultTextColor);
        ((Spinner) v.findViewById(R.id.spVolume)).setAdapter(adapter);

        // Used as is only when the node has no wide-band load. Otherwise populateView replaces it
        // with labels counted from the voice channels.
        String[] vcValues = res.getStringArray(R.array.VoiceChannelValues);
        adapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item, vcValues, defaultTextColor);
        ((Spinner) v.findViewById(R.id.spVoiceChannel)).setAdapter(adapter);

        String[] hsValues = res.getStringArray(R.array.HeadsetValues);
        adapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item, hsValues, defaultTextColor);
        ((Spinner) v.findViewById(R.id.spHeadset)).setAdapter(adapter);

        String[] mpValues = res.getStringArray(R.array.MinPLISourceValues);
        adapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item, mpValues, defaultTextColor);
        ((Spinner) v.findViewById(R.id.spMinPLISource)).setAdapter(adapter);

        ((EditText) v.findViewById(R.id.etCoT)).addTextChangedListener(cotTextWatcher);

        v.findViewById(R.id.ivCoTChooser).setOnClickListener(cotChooserListener);

        v.findViewById(R.id.btnSave).setOnClickListener(saveListener);

        v.findViewById(R.id.btnRekey).setOnClickListener(rekeyListener);
    }

    /**
     * Created along with the fragment, so setupSpinners attaches these same listener instances
     * each time it runs.
     */
    private TextWatcher cotTextWatcher = new CotTextWatcher(this);

    private View.OnClickListener cotChooserListener = new CotChooserListener(this);

    private View.OnClickListener saveListener = new SaveListener(this);

    /**
     * Builds a fresh status from the widgets and sends it only when it differs from the node's
     * current status. It throws a NodeException when the node is marked deleted; SaveListener
     * catches that and passes it to handleError. Empty spinner labels and hidden controls fall
     * back to the old status's values.
     */
    final void saveConfig() {
        NodeStatus nodeConfig = new NodeStatus();
        View v = getView();
        if (v != null) {
            Node oldNode = GalnoNoApplication.getNode(nodeId);

            // The deleted check comes before any widget is read, so nothing is built for a node
            // that has left the network.
            if(oldNode.isDeleted()) {
                NodeException ne = new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
                ne.putDetail("ACTION", "save configuration");
                ne.putDetail("NAME", oldNode.getStatus().getAlias());
                throw ne;
            }

            NodeStatus oldNodeStatus = oldNode.getStatus();

            //Alias
            String value = ((EditText) v.findViewById(R.id.etAlias)).getText().toString();
            nodeConfig.setAlias(value);

            //Operational mode
            value = ((Spinner) v.findViewById(R.id.spOperations)).getSelectedItem().toString();

            //If nothing has been selected here, the previous value will be used.
            if (value.equals("")) {
                // The old mode is copied as stored. A selected label is lowercased instead, so a
                // label "Abc" is stored as "abc".
                value = oldNodeStatus.getOperationalMode();
                nodeConfig.setOperationalMode(value);
            } else {
                nodeConfig.setOperationalMode(value.toLowerCase());
            }

            //Sym
            value = ((EditText) v.findViewById(R.id.etCoT)).getText().toString();
            nodeConfig.setCoTSymbol(value);

            //Command revision
            boolean bCmdNode = ((CheckBox) v.findViewById(R.id.cbCommandNode)).isChecked();
            // This reverses populateView's mapping: position 1 gives priority 3, position 3 gives
            // priority 1, and position 0 keeps the old priority. An unchecked box stores 0, which
            // populateView reads back as inactive.
            if (bCmdNode) {
                int selIndex = ((Spinner) v.findViewById(R.id.spCommandNode)).getSelectedItemPosition();
                if (selIndex == 0) {
                    nodeConfig.setCommandPriority(oldNodeStatus.getCommandPriority());
                } else {
                    nodeConfig.setCommandPriority(4 - selIndex);
                }
            } else {
                nodeConfig.setCommandPriority(0);
            }
            //GPS
            String val = ((Spinner) v.findViewById(R.id.spGPS)).getSelectedItem().toString().toLowerCase();
            boolean bGpsPowered = false;
            boolean bAntennaPowered = false;
            // Labels are compared in lower case. "on with powered antenna" powers both, "on"
            // powers the GPS only, "off" powers neither, and an empty label copies both flags from
            // the old status. Any other label matches no case and leaves both flags false.
            switch (val) {
                case "on with powered antenna":
                    bGpsPowered = true;
                    bAntennaPowered = true;
                    break;
                case "on":
                    bGpsPowered = true;
                    break;
                case "off":
                    bGpsPowered = false;
                    break;
                case "":
                    //no GPS selection information received - use existing node values
                    bGpsPowered = oldNodeStatus.isGpsPowered();
                    bAntennaPowered = oldNodeStatus.isGpsAntennaPowered();
                    break;
            }

            nodeConfig.setGpsPowered(bGpsPowered);
            nodeConfig.setGpsAntennaPowered(bAntennaPowered);

            // A spinner hidden by hideUnsupportedControls keeps the old volume. A visible
            // spinner's label is parsed as the number to store, and a label that does not parse
            // also keeps the old volume.
            Spinner spinner = (Spinner) v.findViewById(R.id.spVolume);
            if (spinner != null && spinner.getVisibility() == View.VISIBLE) {
                try {
                    int spinnerValue = Integer.valueOf(spinner.getSelectedItem().toString());
                    nodeConfig.setAudioVolume(spinnerValue);
                } catch (NumberFormatException nfe) {
                    if (oldNodeStatus != null)
                        nodeConfig.setAudioVolume(oldNodeStatus.getAudioVolume());
                }
            } else {
                if (oldNodeStatus != null)
                    nodeConfig.setAudioVolume(oldNodeStatus.getAudioVolume());
            }

            // The selected label is one-based and the stored channel is zero-based, so label "3"
            // is stored as "2". A label that does not parse keeps the old channel when there is
            // one.
            spinner = (Spinner) v.findViewById(R.id.spVoiceChannel);
            if (spinner != null && spinner.getVisibility() == View.VISIBLE) {
                try {
                    int spinnerValue = Integer.valueOf(((Spinner) v.findViewById(R.id.spVoiceChannel)).getSelectedItem().toString());
                    spinnerValue = spinnerValue - 1;
                    nodeConfig.setVoiceChannel(String.valueOf(spinnerValue));
                } catch (NumberFormatException nfe) {
                    if (oldNodeStatus.getVoiceChannel() != null)
                        nodeConfig.setVoiceChannel(oldNodeStatus.getVoiceChannel());
                }
            } else {
                nodeConfig.setVoiceChannel(oldNodeStatus.getVoiceChannel());
            }

            spinner = (Spinner) v.findViewById(R.id.spHeadset);
            if (spinner != null && spinner.getVisibility() == View.VISIBLE) {
                val = ((Spinner) v.findViewById(R.id.spHeadset)).getSelectedItem().toString();
                // A non-empty headset label that is not recognised leaves the headset
                // unset and only shows a toast; the save still continues.
                HeadsetType headsetType = HeadsetType.fromDisplayName(val);
                if(headsetType != null) {
                    nodeConfig.setHeadset(headsetType.getCode());
                } else {
                    // An empty label keeps the old headset code when the old status has one. Any
                    // other unmatched label falls to the toast below.
                    if (val.equals("") && oldNodeStatus.getHeadset() != null) {
                        nodeConfig.setHeadset(oldNodeStatus.getHeadset()); //Should be Headset selection
                    } else {
                        try {
                            Toast.makeText(getActivity(), R.string.error_updating_node_headset, Toast.LENGTH_LONG).show();
                        } catch(IllegalStateException ex) {
                            //Unexpected
                            Log.e("TARC-NodeConfigFrag", "Error - disconnect from activity? - ignoring." + ex);
                        }
                    }
                }
            } else {
                if (oldNodeStatus != null)
                    nodeConfig.setHeadset(oldNodeStatus.getHeadset());
            }

            nodeConfig.setNetworkAudiblesOn(((CheckBox) v.findViewById(R.id.cbNetworkAudibles)).isChecked());

            val = ((Spinner) v.findViewById(R.id.spMinPLISource)).getSelectedItem().toString();
            // An empty location choice keeps the old minimum GPS source.
            if (val.equals("")) {
                //use current selection for now
                try {
                    // If reading or setting the old source throws a NullPointerException, a toast
                    // is shown and the save goes on with the source left unset.
                    nodeConfig.setMinGpsSource(oldNodeStatus.getMinGpsSource()); //Should be Location Source value selection
                } catch(NullPointerException npe) {
                    Toast.makeText(getActivity(), R.string.error_updating_node_min_pli_source, Toast.LENGTH_LONG).show();
                }
            } else {
                LocationSource locationSource = LocationSource.fromDisplayName(val);
                nodeConfig.setMinGpsSource(locationSource.getCode());
            }

            Node newNode = new Node();
            newNode.setStatus(nodeConfig);

            // When NodeStatus.isEquivalent reports no change, nothing is sent, no dialog appears
            // and no overlay is shown.
            if (oldNodeStatus.isEquivalent(nodeConfig)) {
                Log.d("TARC-NodeConfigFrag", "Config hasnt changed");
                return;
            }

            boolean opModeChanged = false;
            // The old mode is normalized for the model and then compared case-insensitively with
            // the new mode, which was lowercased from a display label. This is the same form
            // populateView uses when it selects the mode.
            String oldOpMode = DeviceUtils.normalizeModel(oldNode.getName(), oldNodeStatus.getOperationalMode());
            if (!oldOpMode.equalsIgnoreCase(nodeConfig.getOperationalMode())) {
                opModeChanged = true;
            }

            if (opModeChanged) {
                // opModeChanged is always true here, so the message is the operations text unless
                // this is the agent node.
                showRebootDialog(oldNode, newNode, getRebootMessage(opModeChanged));
            } else {
                // Without a mode change, the update is sent with no confirmation. The overlay is
                // shown only when no update is already pending, and commandResultListener clears
                // the flag when the reply arrives.
                GalnoNoApplication.getApi().updateConfiguration(oldNode, newNode, commandResultListener);
                if (!updatePending) {
                    ((MainActivity) getActivity()).showOverlay();
                    updatePending = true;
                }
            }
        }
    }

    /**
     * Checks the trimmed alias and then the trimmed symbol. It sets an error on the first field
     * that fails and returns false there, so only one error appears per attempt. It also returns
     * false when the view is gone.
     */
    final boolean validateForm() {
        View v = getView();
        if (v == null) {
            return false;
        }

        //Alias Validation
        String alias = ((EditText) v.findViewById(R.id.etAlias)).getText().toString().trim();
        if (alias.isEmpty()) {
            ((EditText) v.findViewById(R.id.etAlias)).setError(getString(R.string.empty_alias));
            return false;
        } else {
            // The alias must be 1 to 15 characters drawn from letters, digits, space and _ - ~ , .
            // ? ! / + =. For example, "Team 1" passes, while a 16-character alias or one
            // containing "@" fails.
            if (!Pattern.compile("^[A-Za-z0-9_\\-~,.?!/_+= -]{1,15}$").matcher(alias).matches()) {
                ((EditText) v.findViewById(R.id.etAlias)).setError(getString(R.string.invalid_alias));
                return false;
            }
        }

        //CoT Validation
        String cot = ((EditText) v.findViewById(R.id.etCoT)).getText().toString().trim();
        if (cot.isEmpty()) {
            ((EditText) v.findViewById(R.id.etCoT)).setError(getString(R.string.empty_cot));
            return false;
        } else {
            // isValidCot is the same rule that colours the field while typing, so a field shown as
            // invalid always fails here.
            if(!isValidCot(cot)) {
                ((EditText) v.findViewById(R.id.etCoT)).setError(getString(R.string.invalid_cot));
                return false;
            }
        }

        return true;
    }

    /**
     * Fills the view from the stored node on each resume, then throws a NodeException if the node
     * is marked deleted. Because the view is filled before the check, a deleted node's last values
     * still appear.
     */
    @Override
    protected void handleResume() {
        Node localNode = GalnoNoApplication.getNode(nodeId);
        populateView(localNode);
        if(localNode.isDeleted()) {
            NodeException ne = new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
            ne.putDetail("ACTION", "update view");
            ne.putDetail("NAME", localNode.getStatus().getAlias());
            throw ne;
        }
    }

    /**
     * Reads the node id and installs the default adapters and listeners, which populateView and
     * the save path both depend on.
     */
    @Override
    protected void handleActivityCreated(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        nodeId = bundle.getString("nodeId", null);
        setupSpinners();
    }

    /**
     * Only stores the value. The next populateView puts it in the symbol field, and it stays in
     * force until set to null.
     */
    public void setCotOverride(String cotValue) {
        cotOverride = cotValue;
    }

    /**
     * Clearing the flag means a reply that arrives after destruction takes the callback's
     * toast-only branch. It then neither hides the overlay nor pops the back stack.
     */
    @Override
    protected void handleDestroy() {
        if (updatePending) {
            updatePending = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_node_config, container, false);
    }

    /**
     * Package-private so that RebootYesListener can pass it to updateConfiguration after
     * confirmation.
     */
    ConfigChangeCallback commandResultListener = new CommandResultListener(this);

    private View.OnClickListener rekeyListener = new RekeyListener(this);

    //Command Node checkbox
    static class CommandNodeCheckListener implements CompoundButton.OnCheckedChangeListener {
        final NodeConfigFragment fragment;
        final View view;

        CommandNodeCheckListener(NodeConfigFragment fragment, View view) {
            this.fragment = fragment;
            this.view = view;
        }

        /**
         * Shows the priority spinner only while the box is checked, using INVISIBLE as
         * populateView does. It acts on the view captured when setupSpinners ran, not on a fresh
         * lookup.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                view.findViewById(R.id.spCommandNode).setVisibility(View.VISIBLE);
            } else view.findViewById(R.id.spCommandNode).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Closes the dialog without sending anything, so the prepared new node is dropped.
     */
    static class RebootNoListener implements View.OnClickListener {
        final NodeConfigFragment fragment;
        final Dialog dialog;

        RebootNoListener(NodeConfigFragment fragment, Dialog dialog) {
            this.fragment = fragment;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            dialog.dismiss();
        }
    }

    /**
     * Sends the update built when the dialog was created, not the widgets' current values. It then
     * shows the overlay if none is pending and closes the dialog.
     */
    static class RebootYesListener implements View.OnClickListener {
        final NodeConfigFragment fragment;
        final Node node;
        final Node newNode;
        final Dialog dialog;

        RebootYesListener(NodeConfigFragment fragment, Node node, Node newNode, Dialog dialog) {
            this.fragment = fragment;
            this.node = node;
            this.newNode = newNode;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            GalnoNoApplication.getApi().updateConfiguration(node, newNode, fragment.commandResultListener);
            if (!fragment.updatePending) {
                ((MainActivity) fragment.getActivity()).showOverlay();
                fragment.updatePending = true;
            }
            dialog.dismiss();
        }
    }

    /**
     * Only afterTextChanged does anything. It recolours the symbol field on every edit: a dark
     * background for a valid symbol and the invalid drawable otherwise. It only marks the field;
     * validateForm is what blocks saving.
     */
    static class CotTextWatcher implements TextWatcher {
        final NodeConfigFragment fragment;

        CotTextWatcher(NodeConfigFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String input = editable.toString();
            View v = fragment.getView();
            if(v != null) {
                if (fragment.isValidCot(input)) {
                    v.findViewById(R.id.etCoT).setBackgroundResource(R.color.darken_10);
                } else {
                    v.findViewById(R.id.etCoT).setBackgroundResource(R.drawable.rectangle_edit_text_invalid);
                }
            }
        }
    }

    /**
     * Opens the symbol chooser in place of this fragment, passing the current symbol only when it
     * is valid and null otherwise. Runtime errors go to handleError instead of escaping the click.
     */
    static class CotChooserListener implements View.OnClickListener {
        final NodeConfigFragment fragment;

        CotChooserListener(NodeConfigFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            try {
                View v2 = fragment.getView();
                if (v2 != null) {
                    String currentCotSymbol = ((EditText) v2.findViewById(R.id.etCoT)).getText().toString();
                    if(!fragment.isValidCot(currentCotSymbol)) {
                        currentCotSymbol = null;
                    }

                    CoTFragment cotFragment = CoTFragment.newInstance(currentCotSymbol);
                    FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
                    transaction.replace(R.id.flContainer, cotFragment, "TARC-CoTFragment");
                    // Putting the transaction on the back stack lets back navigation return to
                    // this configuration screen.
                    transaction.addToBackStack("TARC-CoTFragment");
                    transaction.commit();
                }
            } catch(RuntimeException ex) {
                fragment.handleError(ex);
            }
        }
    }

    /**
     * Saves only after validateForm passes. Exceptions from saveConfig, such as the NodeException
     * for a deleted node, go to handleError.
     */
    static class SaveListener implements View.OnClickListener {
        final NodeConfigFragment fragment;

        SaveListener(NodeConfigFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            try {
                if (fragment.validateForm()) {
                    fragment.saveConfig();
                }
            } catch(RuntimeException ex) {
                fragment.handleError(ex);
            }
        }
    }

    /**
     * Looks the node up again on each click. A live node gets a confirmation dialog and a deleted
     * one gets only a toast. The dialog's title and text are fixed strings in code rather than
     * resources.
     */
    static class RekeyListener implements View.OnClickListener {
        final NodeConfigFragment fragment;

        RekeyListener(NodeConfigFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            try {
                Node node = GalnoNoApplication.getNode(fragment.nodeId);
                if(!node.isDeleted()) {
                    Dialog dialog = new Dialog(fragment.getActivity(), R.style.borderless_dialog);
                    dialog.setContentView(R.layout.dialog_two_buttons);
                    ((TextView) dialog.findViewById(R.id.tvTitle)).setText("Request COMSEC?");
                    ((TextView) dialog.findViewById(R.id.tvText)).setText("Rekey this Node?");
                    Button btnNo = (Button) dialog.findViewById(R.id.btnCancel);
                    btnNo.setText(fragment.getString(R.string.no));
                    btnNo.setOnClickListener(new RekeyNoListener(this, dialog));

                    Button btnYes = (Button) dialog.findViewById(R.id.btnOk);
                    btnYes.setText(fragment.getString(R.string.yes));
                    btnYes.setOnClickListener(new RekeyYesListener(this, node, dialog));

                    dialog.show();
                } else {
                    try {
                        Toast.makeText(fragment.getActivity(), R.string.error_accessing_node, Toast.LENGTH_LONG).show();
                    } catch(IllegalStateException ex) {
                        //Unexpected
                        Log.e("TARC-NodeConfigFrag", "Error - disconnect from activity? ignoring." + ex);
                    }
                }
            } catch(RuntimeException ex) {
                fragment.handleError(ex);
            }
        }
    }

    /**
     * Closes the dialog without sending a key petition.
     */
    static class RekeyNoListener implements View.OnClickListener {
        final RekeyListener outer;
        final Dialog dialog;

        RekeyNoListener(RekeyListener outer, Dialog dialog) {
            this.outer = outer;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            dialog.dismiss();
        }
    }

    /**
     * Sends a key petition built from the node's unit id through the application's service,
     * reached via the fragment's activity, then closes the dialog. The node is the one fetched
     * when the rekey button was clicked.
     */
    static class RekeyYesListener implements View.OnClickListener {
        final RekeyListener outer;
        final Node node;
        final Dialog dialog;

        RekeyYesListener(RekeyListener outer, Node node, Dialog dialog) {
            this.outer = outer;
            this.node = node;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            ((GalnoNoApplication) outer.fragment.getActivity().getApplication()).getGalnoNoService().sendKeyPetition(new KeyPetitionModel(node.getUnitId()));
            dialog.dismiss();
        }
    }

    /**
     * Handles the reply to an update; code 200 counts as success and every other code as failure.
     * With an update pending, it clears the flag, hides the overlay, shows the result toast and
     * pops the back stack, leaving this screen. Otherwise it only shows the toast. Each step
     * catches its own expected exceptions so one failure does not skip the rest, and any other
     * runtime error goes to handleError.
     */
    static class CommandResultListener implements ConfigChangeCallback {
        final NodeConfigFragment fragment;

        CommandResultListener(NodeConfigFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void  onResponse(int resultCode, String resultText) {
            try {
                if (fragment.updatePending) {
                    try {
                        // The flag is cleared before hideOverlay, so the pending state is reset
                        // even if the overlay call throws.
                        fragment.updatePending = false;
                        ((MainActivity) fragment.getActivity()).hideOverlay();
                    } catch (NullPointerException ex) {
                        Log.e("TARC-NodeConfigFrag", "Error", ex);
                    }
                    try {
                        if (resultCode == 200) {
                            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.node_updated), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.error_updating_node), Toast.LENGTH_LONG).show();
                        }
                    } catch(IllegalStateException ex) {
                        //unexpected
                        Log.e("TARC-NodeConfigFrag", "Error", ex);
                    }
                    try {
                        // Popping the back stack returns to the screen that opened this one once a
                        // pending update is answered.
                        fragment.getFragmentManager().popBackStack();
                    } catch(IllegalStateException | NullPointerException ex) {
                        //unexpected
                        Log.e("TARC-NodeConfigFrag", "Error", ex);
                    }
                } else {
                    try {
                        if (resultCode == 200) {
                            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.node_updated), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.error_updating_node), Toast.LENGTH_LONG).show();
                        }
                    } catch(IllegalStateException ex) {
                        //unexpected
                        Log.e("TARC-NodeConfigFrag", "Error", ex);
                    }
                }
            } catch(RuntimeException ex) {
                fragment.handleError(ex);
            }
        }
    }
}
