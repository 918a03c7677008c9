/*
 * Drives the main dashboard for the selected node. It inflates either a network map layout or a
 * load graph with channel buttons, chosen by a default preference, and wires taps and long presses
 * to dialogs and detail fragments. Three Handler loops run between handleResume and handlePause:
 * one polls voice channel usage every 2 s, and the others refresh volume and the one-hop link
 * count every 15 s. Channel and volume changes picked in dialogs are shown at once and sent
 * through the application API. Updating and overlay flags stop updateNodeDisplay from overwriting
 * those changes until the response callbacks clear the flags.
 */
package com.galnono.tarc.fragment;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;
import com.galnono.tarc.R;
import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.model.ChannelInfo;
import com.galnono.tarc.model.Node;
import com.galnono.tarc.model.NodeStatus;
import com.galnono.tarc.model.Position;
import com.galnono.tarc.model.VoiceChannelStatus;
import com.galnono.tarc.service.CodeListener;
import com.galnono.tarc.view.DisplaySettings;
import com.galnono.tarc.view.NetworkMapView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unnamed.ConfigChangeCallback;
import unnamed.DeviceUtils;
import unnamed.MapperUtil;
import unnamed.ModuleLicenseChecker;
import unnamed.ResultCallback;
import unnamed.GalnoNoApi;

/**
 * Implements CodeListener so the application service can push volume values through onCode while
 * the module is installed; handleResume registers the fragment and handlePause clears it.
 */
public class DashboardFragment extends BaseFragment implements CodeListener {
    /**
     * Set once the channel button row has been built for the current layout. It is reset on every
     * inflate and in handleDestroyView, so the next poll or display update builds the buttons
     * again in the new view.
     */
    boolean             channelsPopulated = false;
    /**
     * True while the activity-level overlay shown in handleActivityCreated is up. Whichever comes
     * first, the node info reply or a display update, hides it and clears the flag.
     */
    boolean             overlayShown = false;
    /**
     * Cached copy of the DISPLAY_NETWORK_MAP preference, reread on every inflate. When true,
     * channel buttons, activity labels and network load text are skipped because the map layout
     * has no such views.
     */
    boolean             useNetworkMap = false;
    /**
     * Map view settings saved by handlePause and handed back by handleResume; null until the first
     * pause in map mode.
     */
    private DisplaySettings mapDisplaySettings = null;

    private View.OnClickListener channelClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // Until a channel usage read has set channelCount, taps do nothing, since the dialog
            // needs the number of channels.
            if (channelCount != 0) {
                // A channel dialog still registered under the tag is removed in the same
                // transaction that shows the new one, so no two copies stay stacked.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                ChannelDialogFragment frag = (ChannelDialogFragment)getFragmentManager().findFragmentByTag("TARC-ChannelDialogFrag");
                if (frag != null)
                    transaction.remove(frag);

                View view = getView();

                if (view == null)
                    return;

                // The current channel is read back from the on-screen text, which is 1-based. A
                // placeholder such as "--" fails to parse, so the tap is logged and dropped.
                String shownText = ((TextView)view.findViewById(R.id.tvChannelVal)).getText().toString();
                int cur;
                try {
                    cur = Integer.parseInt(shownText);
                } catch (NumberFormatException nfe) {
                    Log.e("TARC-DashboardFragment", "Error", nfe);
                    return;
                }
                // The dialog works with a 0-based index: with "3" on screen it starts at 2 and
                // offers channelCount entries.
                ChannelDialogFragment cdf = ChannelDialogFragment.newInstance(cur - 1, channelCount);
                cdf.setSelectionListener(new ChannelSelectionListener() {
                    @Override
                    public void onValueChanged(String s) {
                        // The selected value s is a 0-based channel string. It is shown plus one
                        // and stored unchanged in the node status before the request goes out, so
                        // the screen changes before the device answers.
                        Node node = GalnoNoApplication.getSelectedNode();

                        if (node != null) {
                            // channelUpdating stops updateNodeDisplay from rewriting the channel
                            // text. channelOverlayShown keeps the overlay up until
                            // channelUpdateCallback answers.
                            channelUpdating = true;
                            ((TextView)getView().findViewById(R.id.tvChannelVal)).setText(String.valueOf(Integer.parseInt(s) + 1));
                            getView().findViewById(R.id.llChannel).setVisibility(View.GONE);
                            getView().findViewById(R.id.llChannelOverlay).setVisibility(View.VISIBLE);
                            channelOverlayShown = true;
                            node.getStatus().setVoiceChannel(s);
                            // channelUpdateCallback restores the normal channel view whether the
                            // result is success or failure.
                            GalnoNoApplication.getApi().sendRaw("tww/voice_channel",
                                                                            s,
                                                                            channelUpdateCallback);
                        }
                    }
                });
                // Adding to the back stack lets the back key dismiss the dialog by popping this
                // transaction.
                transaction.addToBackStack("TARC-ChannelDialogFrag");
                cdf.setTargetFragment(DashboardFragment.this, 1);
                cdf.show(transaction, "TARC-ChannelDialogFrag");
            }
        }
    };

    /**
     * Bound when the module is not installed. It edits the node's audio volume through the API and
     * keeps the new value on screen until volumeUpdateCallback clears the flags.
     */
    private View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            VolumeDialogFragment frag = (VolumeDialogFragment)getFragmentManager().findFragmentByTag(VolumeDialogFragment.TAG);
            if (frag != null)
                transaction.remove(frag);

            View view = getView();

            if (view == null)
                return;

            // The dialog's start level is parsed from the shown volume text; non-numeric text is
            // logged and the tap ends there.
            String shownText = ((TextView)view.findViewById(R.id.tvVolume)).getText().toString();
            int cur;
            try {
                cur = Integer.parseInt(shownText);
            } catch (NumberFormatException nfe) {
                Log.e("TARC-DashboardFragment", "Error", nfe);
                return;
            }
            VolumeDialogFragment vdf = VolumeDialogFragment.newInstance(cur);
            vdf.setCallback(new GainListener() {
                @Override
                public void onGainChanged(int level) {
                    Node node = GalnoNoApplication.getSelectedNode();

                    if (node != null) {
                        // volumeUpdating keeps updateNodeDisplay from replacing the new level with
                        // an older polled one while the request is pending.
                        volumeUpdating = true;
                        ((TextView)getView().findViewById(R.id.tvVolume)).setText(String.valueOf(level));
                        getView().findViewById(R.id.llVolume).setVisibility(View.GONE);
                        getView().findViewById(R.id.llVolumeOverlay).setVisibility(View.VISIBLE);
                        // On this path the volume is kept in the node status, which
                        // updateNodeDisplay reads back as the volume.
                        node.getStatus().setAudioVolume(level);
                        GalnoNoApi api = GalnoNoApplication.getApi();
                        volumeOverlayShown = true;
                        // The level goes out as a decimal string, so 7 is sent as "7".
                        api.sendRaw("device/audio/volume", String.valueOf(level), volumeUpdateCallback);
                    }
                }
            });
            transaction.addToBackStack(VolumeDialogFragment.TAG);
            vdf.setTargetFragment(DashboardFragment.this, 1);
            vdf.show(transaction, VolumeDialogFragment.TAG);
        }
    };

    /**
     * Bound when the module is installed. This dialog sets the device's local music stream, not
     * the node's volume, and makes no API call.
     */
    private View.OnClickListener streamVolumeClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            try {
                android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                StreamVolumeDialogFragment frag = (StreamVolumeDialogFragment)getFragmentManager().findFragmentByTag(StreamVolumeDialogFragment.TAG);
                if (frag != null)
                    transaction.remove(frag);

                View view = getView();
                assert view != null;

                String shownText = ((TextView)view.findViewById(R.id.tvVolume)).getText().toString();
                final AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
                // The dialog range comes from the music stream's maximum, so it matches the device
                // rather than the node.
                int         cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int         max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                // The shown text is brought in line with the real stream level before the dialog
                // opens, since hardware keys or other apps can change the stream.
                if (!shownText.equals(String.valueOf(cur))) {
                    ((TextView)view.findViewById(R.id.tvVolume)).setText(String.valueOf(cur));
                }

                StreamVolumeDialogFragment vdf = StreamVolumeDialogFragment.newInstance(cur, max);

                vdf.setListener(new VolumeListener() {
                    @Override
                    public void onVolumeChanged(int level) {
                        // FLAG_PLAY_SOUND makes the system play a tone at the new level. The text
                        // is updated right away with no round trip.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, AudioManager.FLAG_PLAY_SOUND);
                        ((TextView)getView().findViewById(R.id.tvVolume)).setText(String.valueOf(level));
                    }
                });
                transaction.addToBackStack(StreamVolumeDialogFragment.TAG);
                vdf.setTargetFragment(DashboardFragment.this, 1);
                vdf.show(transaction, StreamVolumeDialogFragment.TAG);
            } catch (RuntimeException run) {
                handleError(run);
            }
        }
    };

    /**
     * Toggles between MGRS and latitude/longitude and saves the choice under SHOW_GPS_MGRS, which
     * handleActivityCreated reads back on the next start.
     */
    private View.OnClickListener locationClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            try {
                showMgrs = !showMgrs;
                View view = getView();
                if (view != null) {
                    // Only the mode label is set here; the coordinates in the new format appear on
                    // the next updateNodeDisplay call.
                    if (showMgrs) {
                        ((TextView)view.findViewById(R.id.tvLocation)).setText(R.string.mgrs);
                    } else {
                        ((TextView)view.findViewById(R.id.tvLocation)).setText(R.string.gps_lat_long);
                    }
                    SharedPreferences prefs = getActivity().getSharedPreferences("GalnoNo.TARC", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("SHOW_GPS_MGRS", showMgrs);
                    // commit writes synchronously, so the choice is stored before the handler
                    // returns.
                    editor.commit();
                }
            } catch (RuntimeException run) {
                handleError(run);
            }
        }
    };

    /**
     * True from a volume dialog change until volumeUpdateCallback runs. While it is set,
     * updateNodeDisplay leaves the volume text and overlay alone.
     */
    boolean volumeUpdating;
    private Runnable volumeRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop reposts itself every 15 s only while logged in and connected. Once that
            // ends it stays stopped until the next handleResume posts it again.
            if (GalnoNoApplication.isLoggedIn() && GalnoNoApplication.isConnected()) {
                // requestVolume returns early when the module is installed, so in that mode each
                // pass only reschedules itself.
                requestVolume();

                volumeHandler.postDelayed(this, 15000);
            }
        }
    };

    private Runnable oneHopRunnable = new Runnable() {
        @Override
        public void run() {
            // This follows the same rule as the volume loop: a 15 s repost happens only while
            // logged in and connected.
            if (GalnoNoApplication.isLoggedIn() && GalnoNoApplication.isConnected()) {
                // Recounts the one-hop links of the selected node and writes the number into the
                // dashboard.
                updateOneHopNetwork();
                oneHopHandler.postDelayed(this, 15000);
            }
        }
    };

    /**
     * Tapping the node status bar opens the status screen for the selected node id in flContainer,
     * on the back stack so back returns to the dashboard.
     */
    private View.OnClickListener nodeStatusClickListener = new View.OnClickListener() {
        @Override   public void onClick(View v) {
            android.app.FragmentManager     manager = getFragmentManager();
            NodeStatusFragment              frag = NodeStatusFragment.newInstance(GalnoNoApplication.getSelectedNodeId());
            android.app.FragmentTransaction trans = manager.beginTransaction();
            trans.replace(R.id.flContainer, frag, "TARC-NodeStatusFragment");
            trans.addToBackStack("TARC-NodeStatusFragment");
            trans.commit();
        }
    };
    /**
     * Long press on the channel, volume or location area opens the same node status screen.
     * Returning true consumes the event, so no click follows.
     */
    private View.OnLongClickListener nodeStatusLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            android.app.FragmentManager manager = getFragmentManager();
            NodeStatusFragment              frag = NodeStatusFragment.newInstance(GalnoNoApplication.getSelectedNodeId());
            android.app.FragmentTransaction trans = manager.beginTransaction();
            trans.replace(R.id.flContainer, frag, "TARC-NodeStatusFragment");
            trans.addToBackStack("TARC-NodeStatusFragment");
            trans.commit();
            return true;
        }
    };

    /**
     * Reuses a network load fragment already registered under the tag, otherwise creates one, then
     * swaps it into flContainer.
     */
    private View.OnLongClickListener networkLoadLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            android.app.FragmentManager     manager = getFragmentManager();
            NetworkLoadFragment             frag = (NetworkLoadFragment)manager.findFragmentByTag("TARC-NetworkLoadFrgmnt");
            if (frag == null)    {
                frag = NetworkLoadFragment.newInstance();
            }
            android.app.FragmentTransaction trans = manager.beginTransaction();
            trans.replace(R.id.flContainer, frag, "TARC-NetworkLoadFrgmnt");
            trans.addToBackStack("TARC-NetworkLoadFrgmnt");
            trans.commit();
            return true;
        }
    };
    /**
     * The pressed view picks the index passed to newInstance: 0 for node count, 1 for active
     * streams, 2 for one-hop network. Any other view leaves 0.
     */
    private View.OnLongClickListener networkStatusLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            android.app.FragmentManager     manager = getFragmentManager();
            NetworkStatusFragment           frag = (NetworkStatusFragment)manager.findFragmentByTag("TARC-NetworkStatusFragt");
            int                             id = 0;
            switch (v.getId()) {
                case R.id.llNoOfNodes: id = 0;
                    break;
                case R.id.llActiveStreams: id = 1;
                    break;
                case R.id.llOneHopNetwork: id = 2;
                    break;
            }
            // A fragment found by tag is reused as it is, so the index above only reaches a newly
            // created one.
            if (frag == null)    {
                frag = NetworkStatusFragment.newInstance(id);
            }
            android.app.FragmentTransaction trans = manager.beginTransaction();
            trans.replace(R.id.flContainer, frag, "TARC-NetworkStatusFragt");
            trans.addToBackStack("TARC-NetworkStatusFragt");
            trans.commit();
            return true;
        }
    };

    /**
     * Bound only in the graph layout, on the channel strip; it reuses or creates the channel list
     * fragment the same way as the other long presses.
     */
    private View.OnLongClickListener channelListLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            android.app.FragmentManager     manager = getFragmentManager();
            ChannelListFragment             frag = (ChannelListFragment)manager.findFragmentByTag("TARC-ChannelListFrag");
            if (frag == null)    {
                frag = ChannelListFragment.newInstance();
            }
            android.app.FragmentTransaction trans = manager.beginTransaction();
            trans.replace(R.id.flContainer, frag, "TARC-ChannelListFrag");
            trans.addToBackStack("TARC-ChannelListFrag");
            trans.commit();
            return true;
        }
    };

    /**
     * Answers the channel change from the dialog: a 200 toasts success and any other code toasts
     * failure. In both cases the overlay is swapped back and the guard flags are cleared.
     */
    ConfigChangeCallback channelUpdateCallback = new ConfigChangeCallback() {
        @Override
        public void onResponse(int result, String msg) {
            try {
                if (result == 200) {
                    Toast.makeText(getActivity(), getString(R.string.channel_updated),
                      Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error_updating_channel),
                      Toast.LENGTH_SHORT).show();
                }
                View view = getView();
                // The views and both flags are reset only while the fragment still has a view.
                if (view != null) {
                    view.findViewById(R.id.llChannelOverlay).setVisibility(View.GONE);
                    view.findViewById(R.id.llChannel).setVisibility(View.VISIBLE);
                    channelOverlayShown = false;
                    channelUpdating = false;
                }
            } catch (IllegalStateException exp) {
                Log.e("TARC-DashboardFragment", "Error, discconect from activity? ignoring." + exp);
            } catch (RuntimeException run) {
                handleError(run);
            }
        }
    };

    /**
     * True while the volume overlay is up after a dialog change. Once it is false,
     * updateNodeDisplay restores the plain volume view.
     */
    boolean             volumeOverlayShown;
    /**
     * Unlike the channel callback, this one only clears the flags. The overlay views are swapped
     * back by the next updateNodeDisplay once volumeOverlayShown and volumeUpdating are both
     * false.
     */
    ConfigChangeCallback volumeUpdateCallback = new ConfigChangeCallback() {
        @Override
        public void onResponse(int result, String msg) {
            try {
                if (result == 200) {
                    Toast.makeText(getActivity(), getString(R.string.volume_updated),
                      Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error_updating_volume),
                      Toast.LENGTH_SHORT).show();
                }
                volumeOverlayShown = false;
                volumeUpdating = false;
            } catch (IllegalStateException exp) {
                Log.e("TARC-DashboardFragment", "Error disconnect from activity? - ignoring." + exp);
            } catch (RuntimeException run) {
                handleError(run);
            }
        }
    };

    /**
     * Guards the channel text against display updates while a change from the dialog is pending.
     */
    boolean                     channelUpdating;
    boolean                     channelOverlayShown;
    /**
     * Latest channel count from the usage poll. It stays zero until the first successful read,
     * which keeps the channel dialog from opening.
     */
    int                         channelCount;
    private Runnable            channelPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (GalnoNoApplication.isLoggedIn() && GalnoNoApplication.isConnected()) {
                // The answer arrives in channelReadCallback, which rebuilds or recolors the
                // channel buttons.
                GalnoNoApplication.getApi().getVoiceChannelUsage(channelReadCallback);
            }
            // Unlike the volume and one-hop loops, this loop reschedules every 2 s whatever the
            // mode. It only queries while logged in and connected and stops only when handlePause
            // removes it.
            pollHandler.postDelayed(channelPollRunnable, 2000);
        }
    };

    /**
     * Parses the voice channel usage JSON and records the channel count. In graph mode it also
     * recolors the buttons: all gray, then the node's own channel in the settings label color,
     * then each channel in use in blue.
     */
    ConfigChangeCallback channelReadCallback = new ConfigChangeCallback() {
        @Override
        public void onResponse(int result, String json) {
            try {
                if (result == 200) {
                    View view = getView();
                    if (view != null) {
                        Node node = GalnoNoApplication.getSelectedNode();

                        if (node != null) {
                            // Any RuntimeException from parsing or from the view updates below is
                            // caught by the outer handler and only logged.
                            VoiceChannelStatus vcs = MapperUtil.parseJsonEntity(json,
                                                                                VoiceChannelStatus.class);
                            int count = vcs.getChannelCount();
                            channelCount = count;
                            if (!useNetworkMap) {
                                int previousCount = node.getStatus().getChannelCount();
                                // The status channel count still holds the count from the
                                // previous read. Buttons are rebuilt only on the first read or
                                // when the count changes, for example from 8 to 10, so regular
                                // polls do not recreate the views.
                                if (!channelsPopulated || previousCount != count) {
                                    populateChannelButtons(count);
                                    channelsPopulated = true;
                                }
                                // Colors are reset on every poll, so a channel that went idle
                                // since the last read turns gray again before the active ones are
                                // painted.
                                resetChannelButtons(view, count);
                                highlightActiveChannel(view, node, vcs);
                                // With no channel in use, the activity text falls back to "--";
                                // otherwise highlightActiveChannel may have set it.
                                if (vcs.getVoiceChannels().size() == 0) {
                                    ((TextView)view.findViewById(R.id.tvActivity)).setText("--");
                                }
                            }
                            // The count is stored after the comparison above, so it becomes the
                            // previous count on the next poll. The updated node is then passed
                            // back to activateNode under its unit id.
                            node.getStatus().setChannelCount(count);
                            GalnoNoApplication.activateNode(node.getUnitId(), node);
                        }
                    }
                } else {
                    // A non-200 read shows a long error toast. The poll keeps running, so the read
                    // is tried again 2 s later.
                    try {
                        Toast.makeText(getActivity(), getString(R.string.error_receiving_channel),
                          Toast.LENGTH_LONG).show();
                    } catch (IllegalStateException exp) {
                        Log.e("TARC-DashboardFragment", "Error - Toast failed, disconnect from activity? ignoring\n" + exp);
                    }
                }
            } catch (RuntimeException exp) {
                Log.e("TARC-DashboardFragment", "Error", exp);
            }
        }
    };

    /**
     * Handles the reply to requestVolume. It hides the startup overlay if it is still up, toasts
     * the result code when the reply is not a 200, and logs any keys whose values came back null.
     */
    private ResultCallback  nodeInfoCallback = new ResultCallback() {
        @Override public void onResult(int result, Map<String, Object> contentMap) {
            try {
                boolean error = false;
                boolean badField = false;
                try {
                    if (overlayShown) {
                        ((MainActivity)getActivity()).hideOverlay();
                        overlayShown = false;
                    }
                } catch (NullPointerException npe) {
                    Log.e("TARC-DashboardFragment", "Error", npe);
                }
                Set<String> badFields = new HashSet<String>();
                if (result == 200) {
                    Set<String> keys = contentMap.keySet();
                    // Each key with a null value is collected; a reply of {"device/audio/volume":
                    // null} yields one bad field and a debug log line.
                    for (String key : keys) {
                        Object obj = contentMap.get(key);
                        if (obj == null) {
                            badFields.add(key);
                            badField = true;
                        }
                    }
                } else {
                    error = true;
                }

                if (error) {
                    try {
                        // The format string receives the numeric result code, so a 404 reply is
                        // shown with 404 in the message.
                        String  errorMsg = String.format(getString(R.string.error_receiving_node_with_status_fmt), result);
                        Toast.makeText(getActivity(), errorMsg,
                          Toast.LENGTH_LONG).show();
                    } catch (IllegalStateException exp) {
                        Log.e("TARC-DashboardFragment", "Error", exp);
                    }
                }

                if (badField) {
                    Log.d("TARC-DashboardFragment", "Error retrieving: " + badFields.toString());
                }
            } catch (RuntimeException exp) {
                handleError(exp);
            }
        }
    };

    /**
     * A Handler built with no arguments binds to the Looper of the thread that creates the
     * fragment. Separate handlers let each loop be removed without touching the others.
     */
    Handler         pollHandler = new Handler();
    Handler         volumeHandler = new Handler();
    Handler         oneHopHandler = new Handler();

    /**
     * Location display mode: true for MGRS, false for latitude/longitude. It is loaded in
     * handleActivityCreated and toggled by locationClickListener.
     */
    boolean         showMgrs;

    /**
     * Bound to the navigation button in the map layout; it opens the full network map screen,
     * reusing a fragment already registered under the tag.
     */
    private View.OnLongClickListener networkMapLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            android.app.FragmentManager     manager = getFragmentManager();
            NetworkMapFragment frag = (NetworkMapFragment)manager.findFragmentByTag("TARC-NetworkMapFragmnt");
            if (frag == null)    {
                frag = NetworkMapFragment.newInstance();
            }
            android.app.FragmentTransaction trans = manager.beginTransaction();
            trans.replace(R.id.flContainer, frag, "TARC-NetworkMapFragmnt");
            trans.addToBackStack("TARC-NetworkMapFragmnt");
            trans.commit();
            return true;
        }
    };

    /**
     * Clears the root container and inflates the layout chosen by the current map preference into
     * it, then rewires all listeners. It runs on creation and on every configuration change.
     * Resetting channelsPopulated makes the next poll or display update rebuild the buttons in the
     * fresh layout.
     */
    private void inflateLayout(LayoutInflater inflater, ViewGroup container) {
        // removeAllViewsInLayout drops the old children without requesting a layout pass, since a
        // new layout is added right after.
        container.removeAllViewsInLayout();
        useNetworkMap = isNetworkMapEnabled();
        View v;

        if (useNetworkMap) {
            // Inflating with a root attaches the layout to the container and returns the container
            // itself, so later lookups search its children.
            v = inflater.inflate(R.layout.fragment_dashboard_map, container);
        } else {
            v = inflater.inflate(R.layout.fragment_dashboard, container);
        }
        channelsPopulated = false;
        setUpViews(v);
    }

    /**
     * Binds handlers by view id and picks the volume handler by whether the module is installed.
     * It then sets up either the network map or the load graph with its long-press targets.
     */
    private void setUpViews(final View view) {
        TextView        tvNetworkLoad;

        tvNetworkLoad = (TextView)view.findViewById(R.id.tvNetworkLoadLabel);
        view.findViewById(R.id.flChannel).setOnLongClickListener(nodeStatusLongClickListener);
        view.findViewById(R.id.flChannel).setOnClickListener(channelClickListener);
        view.findViewById(R.id.flVolume).setOnLongClickListener(nodeStatusLongClickListener);
        // The module decides which volume handler is used: the node's audio volume through the
        // API or the local music stream.
        if (!ModuleLicenseChecker.checkModuleInstalled(getActivity())) {
            view.findViewById(R.id.flVolume).setOnClickListener(volumeClickListener);
        } else {
            view.findViewById(R.id.flVolume).setOnClickListener(streamVolumeClickListener);
        }
        view.findViewById(R.id.llLocation).setOnLongClickListener(nodeStatusLongClickListener);
        view.findViewById(R.id.llLocation).setOnClickListener(locationClickListener);
        // The node status bar belongs to the activity's layout rather than this fragment's, so it
        // is looked up on the activity.
        getActivity().findViewById(R.id.llNodeStatus).setOnClickListener(nodeStatusClickListener);
        view.findViewById(R.id.llNoOfNodes).setOnLongClickListener(networkStatusLongClickListener);
        view.findViewById(R.id.llOneHopNetwork).setOnLongClickListener(networkStatusLongClickListener);
        view.findViewById(R.id.llActiveStreams).setOnLongClickListener(networkStatusLongClickListener);
        if (useNetworkMap) {
            NetworkMapView  nmv = (NetworkMapView)view.findViewById(R.id.vDashboardNetworkMap);

            // The map view is reset on every inflate; handleResume applies saved settings back
            // afterwards.
            nmv.reset();
            ((ImageButton)view.findViewById(R.id.btnNetworkMapNav)).setOnLongClickListener(networkMapLongClickListener);
        } else {
            GraphView graphView = (GraphView)view.findViewById(R.id.gvNetworkUtilization);
            // Axes are fixed before the shared series are attached, so the data cannot rescale
            // them.
            configureGraph(graphView);
            bindGraphData(graphView);
            view.findViewById(R.id.llChannels).setOnLongClickListener(channelListLongClickListener);
            view.findViewById(R.id.llNetworkUtilization).setOnLongClickListener(networkLoadLongClickListener);
            view.findViewById(R.id.llNetworkUsageInfo).setOnLongClickListener(networkLoadLongClickListener);
        }
    }

    /**
     * Buttons were given ids 1 to count by addChannelButtons, so index i maps to id i + 1. The
     * count passed in must not exceed the number of buttons built, since each id is looked up
     * directly.
     */
    private void resetChannelButtons(View view, int count) {
        for (int i = 0; i < count; i++) {
            view.findViewById(i + 1).setBackgroundColor(getResources().getColor(R.color.gray));
        }
    }

    /**
     * id is the 1-based button id assigned in addChannelButtons.
     */
    private void highlightChannelButton(View view, int ownChannel, int id) {
        view.findViewById(id).setBackgroundColor(getResources().getColor(R.color.blue));
    }

    /**
     * The node's stored voice channel is 0-based text, so "2" maps to button id 3, which is
     * painted the settings label color. Every channel in use is then painted blue, which also
     * covers the own button when it is in use. For an in-use entry matching the own channel, the
     * source node's CoT symbol becomes the activity text.
     */
    private void highlightActiveChannel(View view, Node myNode, VoiceChannelStatus vcs) {
        Collection<ChannelInfo>     entries;
        int                         chNum = Integer.parseInt(myNode.getStatus().getVoiceChannel()) + 1;
        View                        myNodeWidget = view.findViewById(chNum);

        if (myNodeWidget != null) {
            myNodeWidget.setBackgroundColor(getResources().getColor(R.color.settings_label));
        }
        entries = vcs.getVoiceChannels();
        for (ChannelInfo channelInfo : entries) {
            int id = channelInfo.getChannelId() + 1;
            highlightChannelButton(view, chNum, id);
            if (id == chNum) {
                // When the source node is not known locally, the activity text keeps its previous
                // value.
                Node otherNode = GalnoNoApplication.getNode(channelInfo.getSourceId());
                if (otherNode != null) {
                    ((TextView)view.findViewById(R.id.tvActivity)).setText(otherNode.getStatus().getCoTSymbol());
                }
            }
        }
    }

    /**
     * Fixes the viewport to 0..60 on X and 0..100 on Y with labels hidden, so incoming points
     * never rescale the axes.
     */
    private void configureGraph(GraphView graph) {
        int lightGray = getResources().getColor(R.color.light_gray);

        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(0);
        graph.getViewport().setMaxX(60);
        // The graph itself also opens the network load screen on long press, as the surrounding
        // rows do.
        graph.setOnLongClickListener(networkLoadLongClickListener);
        graph.getViewport().setYAxisBoundsManual(true);
        graph.getViewport().setMinY(0);
        graph.getViewport().setMaxY(100);

        graph.getGridLabelRenderer().setGridColor(lightGray);
        graph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graph.getGridLabelRenderer().setVerticalLabelsVisible(false);
    }

    /**
     * Clears any existing rows, builds one per channel, and swaps the progress spinner for the
     * button holder. It does nothing once the view is gone.
     */
    private void populateChannelButtons(int channels) {
        View    view = getView();
        if (view != null) {
            LinearLayout        ll = (LinearLayout)view.findViewById(R.id.llChannelHolder);

            if (ll.getChildCount() > 0) {
                ll.removeAllViews();
            }
            addChannelButtons(channels);
            view.findViewById(R.id.cpbChannelProgress).setVisibility(View.GONE);
            view.findViewById(R.id.llChannelHolder).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both series are owned by MainActivity and are attached to each new graph view after
     * re-inflation.
     */
    private void bindGraphData(GraphView graph) {
        graph.addSeries(((MainActivity)getActivity()).getLoadHistory());
        graph.addSeries(((MainActivity)getActivity()).getLoadSeries());
    }

    /**
     * Each channel gets a vertical row with id i + 1 holding a hidden 15-pixel bar image and a
     * 1-based label. For 3 channels the holder gets rows with ids 1, 2 and 3 labelled "1", "2" and
     * "3", sharing the width equally.
     */
    private void addChannelButtons(int numButtons) {
        Activity        activity = getActivity();
        View        view = getView();
        if (view != null) {
            Resources resFiles = getResources();
            int                 buttonColor = resFiles.getColor(R.color.gray);
            int                 white = resFiles.getColor(R.color.white);
            Drawable            icon = resFiles.getDrawable(R.drawable.rectangle_status_white);
            LinearLayout        channelHolder = (LinearLayout)view.findViewById(R.id.llChannelHolder);
            ImageView           channel;
            // The three LayoutParams objects are shared by every row. The margins and weight set
            // inside the loop are the same on each pass, so all rows end up with equal weight.
            LayoutParams    lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // LayoutParams sizes are raw pixels, so the bar is 15 px high whatever the screen
            // density.
            LayoutParams    lpChannel = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 15);
            LayoutParams    lpText = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView            textView;

            for (int i = 0; i < numButtons; i++) {
                channel = new ImageView(activity);
                lpChannel.setMargins(0, 0, 0, 3);
                channel.setLayoutParams(lpChannel);
                channel.setImageDrawable(icon);
                channel.setVisibility(View.GONE);

                textView = new TextView(activity);
                textView.setLayoutParams(lpText);
                textView.setText(String.format("%d", (i + 1)));
                textView.setTextColor(white);
                textView.setTextSize(12f);

                LinearLayout    ll = new LinearLayout(activity);
                lp.setMargins(4, 0, 4, 0);
                lp.weight = 1.0f;
                // Ids start at 1 to match the 1-based lookups in resetChannelButtons and
                // highlightActiveChannel.
                ll.setId(i + 1);
                ll.setBackgroundColor(buttonColor);
                ll.setLayoutParams(lp);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setGravity(Gravity.CENTER);
                ll.addView(channel);
                ll.addView(textView);
                channelHolder.addView(ll);
            }
        }
    }

    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    /**
     * A plain FrameLayout is the root so that configuration changes can swap the inner layout in
     * place while the fragment keeps the same root view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout     frame = new FrameLayout(getActivity());
        inflateLayout(inflater, frame);
        return frame;
    }

    /**
     * Read from the default shared preferences, unlike SHOW_GPS_MGRS, which is kept in the
     * GalnoNo.TARC file.
     */
    private boolean isNetworkMapEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return prefs.getBoolean("DISPLAY_NETWORK_MAP", false);
    }

    /**
     * Reads the local music stream level shown when the module is installed.
     */
    private int getStreamVolume() {
        final AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Writes DeviceUtils.countEntries for the selected node as the one-hop count. It returns early
     * with no selected node or no view.
     */
    final void updateOneHopNetwork() {
        int numLinks;

        Node node = GalnoNoApplication.getSelectedNode();
        if (node == null)
            return;

        View view = getView();
        if (view == null)
            return;

        numLinks = DeviceUtils.countEntries(node);
        ((TextView)view.findViewById(R.id.tvOneHopNetwork)).setText(Integer.toString(numLinks));
    }

    /**
     * Posts the reported value to the UI thread.
     */
    @Override
    public void onCode(final int volume) {
        // getActivity is used directly, so calls must arrive while attached; handleResume and
        // handlePause limit the registration to the resumed period.
        getActivity().runOnUiThread(new VolumeTextUpdater(this, volume));
    }

    /**
     * Shows load and average as whole percentages, so 42 and 30 become "42%" and "30%". Ignored in
     * map mode, whose layout lacks those views.
     */
    public void updateNetworkLoad(final int load, final int average) {
        if (!useNetworkMap) {
            final View view = getView();

            if (view != null) {
                ((TextView) view.findViewById(R.id.tvNetworkLoad)).setText(String.format("%d%%", load));
                ((TextView) view.findViewById(R.id.tvAverage)).setText(String.format("%d%%", average));
            }
        }
    }

    /**
     * Re-inflates into the existing root frame so resources for the new configuration are used. It
     * then fills in the one-hop count at once instead of waiting up to 15 s for the loop.
     */
    @Override
    protected void handleConfigurationChanged(final Configuration newConfig) {
        LayoutInflater  inflater = LayoutInflater.from(getActivity());
        ViewGroup       container = (ViewGroup)getView();
        inflateLayout(inflater, container);
        updateOneHopNetwork();
    }

    /**
     * Refreshes every dashboard field from the given node and the application's active nodes.
     * Channel and volume are left alone while a change is pending. The channel buttons are built
     * here from the stored count if the poll has not done so yet.
     */
    public void updateNodeDisplay(Node displayedNode) {
        Position    pos = displayedNode.getPosition();
        NodeStatus  status = displayedNode.getStatus();
        View        view = getView();

        if (view != null) {
            // MGRS or latitude/longitude is chosen by showMgrs; a missing value shows the
            // acquiring text, and 12.5, 45.25 shows as "12.50000, 45.25000".
            if (showMgrs) {
                ((TextView) view.findViewById(R.id.tvLocation)).setText(pos.getMgrs() != null ? pos.getMgrs() : getString(R.string.acquiring));
            } else {
                Double lat = pos.getLatitude();
                Double lng = pos.getLongitude();
                if ((lat != null) && (lng != null))
                    ((TextView) view.findViewById(R.id.tvLocation)).setText(String.format("%.5f, %.5f", lat, lng));
                else
                    ((TextView) view.findViewById(R.id.tvLocation)).setText(getString(R.string.acquiring));
            }
            ((TextView)view.findViewById(R.id.tvGpsFix)).setText(pos.describeSource(false));
            ((TextView)view.findViewById(R.id.tvNoOfNodes)).setText(Integer.toString(GalnoNoApplication.getActiveNodes().size()));
            // Streams are media map entries and capabilities come from countCapabilities, both
            // summed over all active nodes. Two nodes with 1 and 2 streams and 3 and 5
            // capabilities show "3/8".
            int         numStreams = 0;
            int         numCapabilities = 0;

            for (Node node : GalnoNoApplication.getActiveNodes().values()) {
                numStreams += node.getMediaMap().size();
                numCapabilities += node.getStatus().countCapabilities();
            }
            ((TextView)view.findViewById(R.id.tvActiveStreams)).setText(numStreams + "/" + numCapabilities);
            if (!channelUpdating) {
                // The stored voice channel is 0-based text, and -1 means none, which shows "--".
                int channel = Integer.parseInt(status.getVoiceChannel());

                if (channel == -1) {
                    ((TextView)view.findViewById(R.id.tvChannelVal)).setText("--");
                    if (!useNetworkMap) {
                        ((TextView) getView().findViewById(R.id.tvActivityLabel)).setText("--");
                    }
                } else {
                    // The 0-based value 2 is shown as channel 3 and labelled "CH 3:".
                    channel++;
                    ((TextView)view.findViewById(R.id.tvChannelVal)).setText(Integer.toString(channel));
                    if (!useNetworkMap)
                        ((TextView) getView().findViewById(R.id.tvActivityLabel)).setText(String.format("CH %d:", channel));
                    // While channelOverlayShown is set the overlay stays up; otherwise the plain
                    // channel view is restored.
                    if (!channelOverlayShown) {
                        getView().findViewById(R.id.llChannelOverlay).setVisibility(View.GONE);
                        getView().findViewById(R.id.llChannel).setVisibility(View.VISIBLE);
                    }
                }
            }
            // Without the module, the node's reported audio volume is shown; with it, the local
            // music stream level is shown instead.
            if (!ModuleLicenseChecker.checkModuleInstalled(getActivity())) {
                if (!volumeUpdating) {
                    int volume = status.getAudioVolume();
                    ((TextView) view.findViewById(R.id.tvVolume)).setText(Integer.toString(volume));
                    if (!volumeOverlayShown) {
                        getView().findViewById(R.id.llVolumeOverlay).setVisibility(View.GONE);
                        getView().findViewById(R.id.llVolume).setVisibility(View.VISIBLE);
                    }
                }
            } else {
                int volume = getStreamVolume();
                ((TextView)view.findViewById(R.id.tvVolume)).setText(Integer.toString(volume));
            }

            // If not in a map mode and if the buttons have not yet been populated, populate num buttons now.
            if (!useNetworkMap && !channelsPopulated) {
                // Only attempt to redraw channels if field is populated - otherwise just keep the
                // spinner displayed
                int     numChannels = status.getChannelCount();
                // A count of -1 means the count is not yet known, so the spinner stays until a
                // poll or status update supplies one.
                if (numChannels != -1) {
                    populateChannelButtons(numChannels);
                    channelsPopulated = true;
                }
            }

            // Dismiss overlay if still shown
            if (overlayShown) {
                ((MainActivity)getActivity()).hideOverlay();
                overlayShown = false;
            }
        }
    }

    /**
     * All three loops start at once. The map view gets back the settings a pause saved.
     */
    @Override
    protected void handleResume() {
        // post runs each loop on the next message pass, so the first channel read, volume request
        // and one-hop count do not wait out their intervals.
        pollHandler.post(channelPollRunnable);
        volumeHandler.post(volumeRunnable);
        oneHopHandler.post(oneHopRunnable);
        // Saved settings are reapplied only while map mode is still on and settings were saved by
        // an earlier pause.
        if (useNetworkMap && (mapDisplaySettings != null)) {
            NetworkMapView  nmv = (NetworkMapView)getView().findViewById(R.id.vDashboardNetworkMap);
            if (nmv != null)
                nmv.setDisplaySettings(mapDisplaySettings);
        }
        // Registration here is paired with clearVolumeListener in handlePause.
        if (ModuleLicenseChecker.checkModuleInstalled(getActivity())) {
            // Register for callbacks from the service
            ((GalnoNoApplication)getActivity().getApplication()).getGalnoNoService().setVolumeListener(this);
        }
    }

    @Override
    protected void handleActivityCreated(final Bundle savedInstanceState) {
        // Loads the location mode and map flag and shows the activity overlay, which a later reply
        // or display update hides. The selected node, if any, is drawn right away.
        SharedPreferences   prefs = getActivity().getSharedPreferences("GalnoNo.TARC", Context.MODE_PRIVATE);
        showMgrs = prefs.getBoolean("SHOW_GPS_MGRS", false);
        useNetworkMap = isNetworkMapEnabled();
        if (!overlayShown) {
            ((MainActivity) getActivity()).showOverlay();
            overlayShown = true;
        }
        Node node = GalnoNoApplication.getSelectedNode();
        if (node != null) {
            updateNodeDisplay(node);
        }
    }

    @Override
    protected void handlePause() {
        // Removing the callbacks stops all three loops, including the channel poll, which
        // otherwise reposts itself every 2 s.
        pollHandler.removeCallbacks(channelPollRunnable);
        volumeHandler.removeCallbacks(volumeRunnable);
        oneHopHandler.removeCallbacks(oneHopRunnable);
        // The map settings are saved so that handleResume can restore the map view.
        if (useNetworkMap) {
            // Settings are read before the pause completes so handleResume can hand them back to
            // the map view.
            NetworkMapView  nmv = (NetworkMapView)getView().findViewById(R.id.vDashboardNetworkMap);
            if (nmv != null) {
                mapDisplaySettings = nmv.getDisplaySettings();
            }
        }
        if (ModuleLicenseChecker.checkModuleInstalled(getActivity())) {
            // Unregister for callbacks from the service
            ((GalnoNoApplication)getActivity().getApplication()).getGalnoNoService().clearVolumeListener();
        }
    }

    @Override
    protected void handleDestroyView() {
        // Cleared so that the buttons are built again once a new view exists.
        channelsPopulated = false;
    }

    /**
     * Only when the module is absent, asks the API for the selected node's device/audio/volume
     * field, with the reply going to nodeInfoCallback. With the module present, volume comes from
     * the music stream and from onCode instead.
     */
    public void requestVolume() {
        if (!ModuleLicenseChecker.checkModuleInstalled(getActivity())) {
            ArrayList<String> fields = new ArrayList<String>();
            fields.add("device/audio/volume");
            Node node = GalnoNoApplication.getSelectedNode();
            if (node != null) {
                GalnoNoApplication.getApi().requestNodeInfo(fields, node,
                  nodeInfoCallback);
            }
        }
    }
}
