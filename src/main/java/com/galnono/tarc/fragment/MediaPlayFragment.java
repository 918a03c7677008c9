/*
 * Plays one stream URL in an embedded player view and gives the user connect, record, stop-stream
 * and pan-tilt-zoom controls for the node that serves the stream. newInstance packs the stream
 * type, node ID, URL and PTZ flag into arguments, and the lifecycle hooks read them back and build
 * the views with setupViews. The player reports status codes through Status, which posts them to
 * notifyHandler; the handler moves the connection, availability and record states and refreshes
 * the buttons. The node's Fetcher and PanTiltZoomController are looked up through
 * GalnoNoApplication on each use, and this fragment is their listener between handleResume and
 * handlePause. The pan, tilt and zoom seek bars start at 0, so each stores its minimum in its tag
 * and shows progress plus that tag.
 */
package com.galnono.tarc.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.tarc.R;
import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.model.Fetcher;
import com.galnono.tarc.model.FetchListener;
import com.galnono.tarc.model.Media;
import com.galnono.tarc.model.Node;
import com.galnono.tarc.model.PanTiltZoomController;
import com.galnono.tarc.model.PanTiltZoomListener;
import com.galnono.tarc.model.PanTiltZoomState;
import com.galnono.tarc.model.RequestState;
import com.galnono.tarc.service.MediaListener;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import unnamed.DeviceIdType;
import unnamed.ModuleLicenseChecker;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayer.PlayerNotifyCodes;
import veg.mediaplayer.sdk.MediaPlayer.PlayerRecordFlags;
import veg.mediaplayer.sdk.MediaPlayerConfig;

public class MediaPlayFragment extends BaseFragment
    implements FetchListener, PanTiltZoomListener, MediaListener, MediaPlayer.MediaPlayerCallback
{
    /**
     * Prefix for every Log call in this class: "TARC-" followed by the simple class name.
     */
    public static final String TAG = "TARC-" + MediaPlayFragment.class.getSimpleName();

    // Store the node ID of the unit so we can retrieve the Node when resuming or registering for callbacks
    private String nodeId = "";

    /**
     * Name of a DeviceIdType constant, read from the arguments. It is turned back into the type
     * with DeviceIdType.valueOf and used as the key for node.getFetcher.
     */
    private String streamType = "";

    /**
     * The player view from the layout. initPlayerView sets it and destroyMediaPlayer clears it, so
     * most callers check it for null first.
     */
    MediaPlayer mediaPlayer;
    /**
     * Created on the first openMediaPlayer call and reused on each reopen; every field the player
     * needs is set again on each call.
     */
    private MediaPlayerConfig playerConfig;

    private DrawerLayout drawerLayout;
    private DrawerLayout.DrawerListener drawerListener;
    LinearLayout navList;

    /**
     * Set true by openMediaPlayer and false by initPlayerView, reopenStream and the close paths in
     * notifyHandler. It gates startRecording and the record button, and picks the connect button's
     * text.
     */
    private Boolean connected = false;

    /**
     * When true, setupViews shows only the media bar. newInstance always stores true,
     * showMediaControls sets it and showControls clears it.
     */
    private Boolean hideControls = false;
    /**
     * True for stream types that are not video capable. showControls then makes the record button
     * INVISIBLE, so it still takes its space in the layout.
     */
    private Boolean hideRecordButton = false;

    /**
     * Whether a recording has been asked for. It picks the record button's text and the LED, and
     * makes startRecording act as a toggle.
     */
    Boolean recording = false;

    /**
     * Both names come from RecordGetFileName(1): recordFileName when recording starts,
     * lastRecordedFile when it stops or closes.
     */
    String lastRecordedFile = "";
    String recordFileName = "";

    private int lastNotifyCode = 0;

    /**
     * Starts as null. Busy is set when a connect starts and for any unlisted code, and ReadyForUse
     * after a close. updateRecordButton enables recording only while this is Busy.
     */
    AvailabilityState playerAvailability;
    ConnectionState connectionState = ConnectionState.NotConnected;
    /**
     * CP_RECORD_CLOSED reads this to tell whether a start was seen before it resets the state to
     * NotRecording.
     */
    RecordState recordState = RecordState.NotRecording;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment. Status
     * may be called from another thread, but the codes are handled on that looper, which is where
     * the toasts and view changes run.
     */
    private final Handler notifyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Status puts the PlayerNotifyCodes value in obj and its ordinal in what.
            PlayerNotifyCodes status = (PlayerNotifyCodes)msg.obj;
            Log.d(TAG, "got " + status);
            switch (status)
            {
                // Busy here also stops the stop-code close path from running during a connect.
                case CP_CONNECT_STARTING:
                    playerAvailability = AvailabilityState.Busy;
                    connectionState = ConnectionState.Connecting;
                    Toast.makeText(getActivity(), getString(R.string.media_play_connecting), Toast.LENGTH_LONG).show();
                    break;
                // The record button is refreshed now because Connected is one of its enable
                // conditions.
                case CP_CONNECT_SUCCESSFUL:
                    connectionState = ConnectionState.Connected;
                    updateRecordButton();

                    Toast.makeText(getActivity(), getString(R.string.media_play_connected), Toast.LENGTH_LONG).show();
                    break;
                case CP_CONNECT_FAILED:
                    connectionState = ConnectionState.NotConnected;
                    Toast.makeText(getActivity(), getString(R.string.media_play_connection_failed), Toast.LENGTH_LONG).show();
                    break;
                // These codes change no state here, but the button refresh after the switch still
                // runs for them.
                case PLP_BUILD_FAILED:
                case PLP_CLOSE_STARTING:
                case PLP_CLOSE_SUCCESSFUL:
                case PLP_CLOSE_FAILED:
                case PLP_ERROR:
                case CP_INTERRUPTED:
                    break;
                // Closes the player only when playerAvailability is not Busy. CP_CONNECT_STARTING
                // and the default branch set Busy, so stop codes seen while connecting, or after an
                // unlisted code, leave the player open. Busy is set before Close() and ReadyForUse
                // after it.
                case CP_STOPPED:
                case VDP_STOPPED:
                case VRP_STOPPED:
                case ADP_STOPPED:
                case ARP_STOPPED:
                    if (playerAvailability != AvailabilityState.Busy) {
                        playerAvailability = AvailabilityState.Busy; // Set "busy" state, as we will disconnect here
                        mediaPlayer.Close();
                        playerAvailability = AvailabilityState.ReadyForUse;
                        setConnected(false);
                        setRecording(false);
                    }
                    break;

                // Play results only move connectionState, which affects whether the record button
                // is enabled.
                case PLP_PLAY_SUCCESSFUL:
                    connectionState = ConnectionState.Connected;
                    break;

                case PLP_PLAY_FAILED:
                    connectionState = ConnectionState.NotConnected;
                    break;

                // recordState becomes RecordStarted even when the player is gone, so a later
                // CP_RECORD_CLOSED will not report a failure.
                case CP_RECORD_STARTED:
                    if (mediaPlayer != null) {
                        recordFileName = mediaPlayer.RecordGetFileName(1);
                        Toast.makeText(getActivity(), "Record started. File=" + recordFileName, Toast.LENGTH_LONG).show();
                        Log.d(TAG, "CP_RECORD_STARTED to file: " + recordFileName);
                    }
                    recordState = RecordState.RecordStarted;
                    updateRecordButton();
                    break;

                // Only reports the file here. The recording flag is cleared later, by
                // CP_RECORD_CLOSED.
                case CP_RECORD_STOPPED:
                    if (mediaPlayer != null) {
                        lastRecordedFile = mediaPlayer.RecordGetFileName(1);
                        String formatFileRecord = String.format(getString(R.string.media_record_stopped_fmt), lastRecordedFile);
                        Toast.makeText(getActivity(), formatFileRecord, Toast.LENGTH_LONG).show();
                        Log.d(TAG, "CP_RECORD_STOPPED to file: " + lastRecordedFile);
                    }

                    break;

                // A close with no start seen before it is reported as a failed recording.
                // recordState is reset only while the player exists, but the recording flag and
                // the button are reset in every case.
                case CP_RECORD_CLOSED:

                    if (mediaPlayer != null) {
                        lastRecordedFile = mediaPlayer.RecordGetFileName(1);
                        String formatFileRecord = String.format(getString(R.string.media_record_stopped_fmt), lastRecordedFile);
                        Toast.makeText(getActivity(), formatFileRecord, Toast.LENGTH_LONG).show();
                        Log.d(TAG, "CP_RECORD_CLOSED last started file: " + mediaPlayer.RecordGetFileName(1));
                        Log.d(TAG, "CP_RECORD_CLOSED to mLastRecordedFilename: " + lastRecordedFile);

                        if (recordState != RecordState.RecordStarted) {
                            Toast.makeText(getActivity(), "Recording failed for stream: " + streamUrl, Toast.LENGTH_LONG).show();
                        }
                        recordState = RecordState.NotRecording;
                    }
                    recording = false;
                    updateRecordButton();
                    break;

                // Same close sequence as the stop codes: Busy while Close() runs, then
                // ReadyForUse, then connected and recording cleared.
                case CP_ERROR_DISCONNECTED:
                    if (playerAvailability != AvailabilityState.Busy) {
                        playerAvailability = AvailabilityState.Busy;
                        mediaPlayer.Close();
                        playerAvailability = AvailabilityState.ReadyForUse;
                        setConnected(false);
                        setRecording(false);
                    }
                    break;

                // Any code not listed marks the player Busy. That also matters for the record
                // button, which is enabled only in the Busy state.
                default:
                    playerAvailability = AvailabilityState.Busy;

            }
            // Both buttons are refreshed after every code, so some cases above refresh the record
            // button twice.
            updateConnectButton();
            updateRecordButton();
        }
    };

    /** notifyHandler while the player view exists; cleared by destroyMediaPlayer. */
    private Handler handler = notifyHandler;

    /**
     * Clicking the stop button calls stopStream(), which asks the node's Fetcher to fetch.
     */
    private final OnClickListener stopStreamListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            stopStream();
        }
    };

    /**
     * Bound to the connect button. The button text shows connect or disconnect, but the click
     * always closes and reopens the player. Runtime exceptions go to handleError.
     */
    private final OnClickListener reopenListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                reopenStream();
            }
            catch (RuntimeException rex) {
                handleError(rex);
            }
        }
    };

    /**
     * Checks the SD-card preference first and shows the error dialog when a card is wanted but not
     * mounted. Otherwise it resolves the folder: an empty path means the folder could not be found
     * or made. startRecording toggles, so a second click stops the recording.
     */
    private final OnClickListener recordListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Boolean recordToSdCard = isRecordToSdCard();
                if (recordToSdCard && !isSdCardAvailable()) {
                    showSdCardError();
                }
                else {
                    String recordPath = getRecordingPath(recordToSdCard);
                    if (!recordPath.isEmpty()) {
                        startRecording(recordPath);
                    }
                    else {
                        Toast.makeText(getActivity(), "Recording failed for stream: " + streamUrl, Toast.LENGTH_LONG).show();
                    }
                }
            }
            catch (RuntimeException rex) {
                handleError(rex);
            }
        }
    };

    /**
     * v is the clicked view. findViewById also checks the view itself, so ibHome is v when v has
     * that ID, and the button is disabled at once. moveToPanTiltHome disables it again together
     * with the bars.
     */
    private final OnClickListener panTiltHomeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                ImageButton ibHome = (ImageButton) v.findViewById(R.id.ibPanTiltHome);
                if (ibHome != null) {
                    ibHome.setEnabled(false);
                }

                moveToPanTiltHome();
            }
            catch (RuntimeException rex) {
                handleError(rex);
            }
        }
    };

    /**
     * Read from the arguments and unboxed in handleResume and handlePause, which decide there
     * whether to use the PTZ controller.
     */
    Boolean isPtzControllable;
    /**
     * The stream URL. It is shown in the address field, passed to the player config, and its path
     * is matched against Media reports.
     */
    String streamUrl;
    /**
     * Last known pan and tilt positions. onPanChanged and onTiltChanged send both together through
     * setPanTilt, and onPanTiltChanged refreshes them from each report.
     */
    int panValue;
    int tiltValue;

    /**
     * The minus and plus buttons step the bar by one and hand the new progress to applyPanOffset.
     */
    PanSeekListener panListener = new PanSeekListener(this);
    private OnClickListener panMinusListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                View fragView = getView();
                if (fragView == null) {
                    return;
                }
                SeekBar panSb = (SeekBar)fragView.findViewById(R.id.panSeekBar);
                if (panSb != null && panSb.isEnabled()) {
                    int progress = panSb.getProgress();
                    // The progress > 0 check stops at 0, which stands for the pan minimum. For
                    // example, with a tag of -90 and progress 10, minus moves the bar to 9, shown
                    // as -81.
                    if (progress > 0) {
                        panListener.applyPanOffset(panSb, progress - 1);
                    }
                }
            }
            catch (RuntimeException rex) {
                handleError(rex);
            }
        }
    };

    private OnClickListener panPlusListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                View fragView = getView();
                if (fragView == null) {
                    return;
                }
                SeekBar panSb = (SeekBar)fragView.findViewById(R.id.panSeekBar);
                if (panSb != null && panSb.isEnabled()) {
                    int progress = panSb.getProgress();
                    int max = panSb.getMax();
                    // Stops at the bar's max, which setPanRange set to panMax minus panMin.
                    if (progress < max) {
                        panListener.applyPanOffset(panSb, progress + 1);
                    }
                }
            }
            catch (RuntimeException rex) {
                handleError(rex);
            }
        }
    };

    /**
     * Tilt mirrors pan: the buttons step the tilt bar and pass the new progress to
     * applyTiltOffset.
     */
    TiltSeekListener tiltListener = new TiltSeekListener(this);
    private OnClickListener tiltMinusListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                View fragView = getView();
                if (fragView == null) {
                    return;
                }
                SeekBar tiltSb = (SeekBar)fragView.findViewById(R.id.tiltSeekBar);
                if (tiltSb != null && tiltSb.isEnabled()) {
                    int progress = tiltSb.getProgress();
                    // Lower bound: progress 0 stands for tiltMin.
                    if (progress > 0) {
                        tiltListener.applyTiltOffset(tiltSb, progress - 1);
                    }
                }
            }
            catch (RuntimeException rex) {
                handleError(rex);
            }
        }
    };

    private OnClickListener tiltPlusListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                View fragView = getView();
                if (fragView == null) {
                    return;
                }
                SeekBar tiltSb = (SeekBar)fragView.findViewById(R.id.tiltSeekBar);
                if (tiltSb != null && tiltSb.isEnabled()) {
                    int progress = tiltSb.getProgress();
                    int max = tiltSb.getMax();
                    // Upper bound: the max is tiltMax minus tiltMin.
                    if (progress < max) {
                        tiltListener.applyTiltOffset(tiltSb, progress + 1);
                    }
                }
            }
            catch (RuntimeException rex) {
                handleError(rex);
            }
        }
    };

    /**
     * Zoom position sent by onZoomChanged(SeekBar). onZoomChanged(state, zoom) falls back to it
     * when the report carries no zoom.
     */
    int zoomValue;
    ZoomSeekListener zoomListener = new ZoomSeekListener(this);
    private OnClickListener zoomMinusListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                View fragView = getView();
                if (fragView == null) {
                    return;
                }
                SeekBar zoomSb = (SeekBar) fragView.findViewById(R.id.seekBarZoom);
                if (zoomSb != null && zoomSb.isEnabled()) {
                    int progress = zoomSb.getProgress();
                    // The zoom buttons step by one within 0 to max, just like pan and tilt.
                    if (progress > 0) {
                        zoomListener.applyZoomOffset(zoomSb, progress - 1);
                    }
                }
            }
            catch (RuntimeException rex) {
                handleError(rex);
            }
        }
    };

    private OnClickListener zoomPlusListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                View fragView = getView();
                if (fragView == null) {
                    return;
                }
                SeekBar zoomSb = (SeekBar) fragView.findViewById(R.id.seekBarZoom);
                if (zoomSb != null && zoomSb.isEnabled()) {
                    int progress = zoomSb.getProgress();
                    int max = zoomSb.getMax();
                    if (progress < max) {
                        zoomListener.applyZoomOffset(zoomSb, progress + 1);
                    }
                }
            }
            catch (RuntimeException rex) {
                handleError(rex);
            }
        }
    };

    /**
     * Collapses the screen to the media bar: hides the PTZ rows and the stream bar, and leaves the
     * show button visible. hideControls is set so that the next setupViews keeps this layout.
     */
    final void showMediaControls() {

        View fragView = getView();
        if (fragView == null)
            return;

        setPTZButtonsVisibility(View.GONE);

        LinearLayout llStreamControls = (LinearLayout) fragView.findViewById(R.id.llStreamControls);
        if (llStreamControls != null)
            llStreamControls.setVisibility(View.GONE);

        LinearLayout llMediaControls = (LinearLayout) fragView.findViewById(R.id.llMediaControls);
        if (llMediaControls != null)
            llMediaControls.setVisibility(View.VISIBLE);

        setControlsVisible(false);
        hideControls = true;
    }

    /**
     * Packs the arguments the lifecycle hooks read back. The stream type is stored as its constant
     * name.
     */
    public static MediaPlayFragment newInstance(DeviceIdType streamType, String nodeId, String streamUrl, Boolean isPtzControllable) {
        MediaPlayFragment mediaPlayFragment = new MediaPlayFragment();

        Bundle args = new Bundle();
        args.putString("streamType", streamType.name());
        args.putString("nodeID", nodeId);
        args.putString("streamURL", streamUrl);

        // disable PTZ controls for units without ModuleLicense
        Boolean isLicensed = ModuleLicenseChecker.getModuleStatus();
        // PTZ stays on only if it was asked for and the module is licensed. For example, true with
        // no licence gives false, while false stays false.
        isPtzControllable = (isPtzControllable && !isLicensed) ? false : isPtzControllable;

        args.putBoolean("isPTZControllable", isPtzControllable);

        // New fragments always start with the controls collapsed.
        args.putBoolean("shouldHideControls", true);

        mediaPlayFragment.setArguments(args);
        return mediaPlayFragment;
    }

    /**
     * Shows or hides the home button and the pan, tilt and zoom rows together.
     */
    private void setPTZButtonsVisibility(int visibility) {
        View fragView = getView();
        if (fragView == null)
            return;

        ImageButton ibPanTiltHome = (ImageButton) fragView.findViewById(R.id.ibPanTiltHome);
        if (ibPanTiltHome != null)
            ibPanTiltHome.setVisibility(visibility);

        RelativeLayout rlTilt = (RelativeLayout) fragView.findViewById(R.id.rlTilt);
        if (rlTilt != null)
            rlTilt.setVisibility(visibility);

        RelativeLayout rlPan = (RelativeLayout) fragView.findViewById(R.id.rlPan);
        if (rlPan != null)
            rlPan.setVisibility(visibility);

        RelativeLayout rlZoom = (RelativeLayout) fragView.findViewById(R.id.rlZoom);
        if (rlZoom != null)
            rlZoom.setVisibility(visibility);
    }

    /**
     * Maps the pan range onto a bar that starts at 0: the tag holds the minimum, max is the range
     * and progress is pos minus min. For example, min -90, max 90 and pos 30 give max 180 and
     * progress 120, and the label shows 30.
     */
    private void setPanRange(int panMin, int panMax, int panPos){
        View fragView = getView();
        if (fragView == null) {
            return;
        }
        SeekBar panSb = (SeekBar)fragView.findViewById(R.id.panSeekBar);
        if (panSb != null) {
            panSb.setTag(panMin);

            int panRange = panMax - panMin;
            panSb.setMax(panRange);

            int panProgress = panPos - panMin;
            panSb.setProgress(panProgress);
        }

        TextView tvPanValue = (TextView)fragView.findViewById(R.id.tvPanValue);
        if (tvPanValue != null) {
            tvPanValue.setText(String.valueOf(panPos));
        }
    }

    /**
     * Sends pan and tilt together only when the controller is not busy; otherwise the change is
     * dropped. Tilt and home are disabled either way, until onPanTiltChanged or onPanTiltError
     * turns them back on.
     */
    void onPanChanged(SeekBar panSbSrc) {
        PanTiltZoomController controller = getPtzController();
        if (controller != null) {
            if (controller.getState().isPanTiltBusy() == false) {
                panSbSrc.setEnabled(false);
                controller.setPanTilt(panValue, tiltValue);
            }
        }

        setTiltEnabled(false);
        setPanTiltHomeEnabled(false);
    }

    /**
     * Turns progress back into a position by adding the minimum stored in the tag, or 0 if there
     * is no tag. For example, progress 120 with tag -90 shows 30.
     */
    void updateValueText(SeekBar sb, int progress, int textViewId){
        View fragView = getView();
        if (fragView == null) {
            return;
        }
        TextView textView = (TextView)fragView.findViewById(textViewId);
        if (sb != null && textView != null) {
            Integer offset = (Integer)sb.getTag();
            Integer value = progress + (offset != null ? offset.intValue() : 0);
            textView.setText(String.format("%d", value));
        }
    }

    /**
     * The ranges are applied only when all three positions are known. Otherwise the bars keep the
     * defaults set in setupViews until the controller answers getPanTiltZoom().
     */
    private void initPanTiltZoom(PanTiltZoomController controller) {
        if (controller == null) {
            Log.e(TAG, "Unexpected, ptzController=null at initPanTiltZoom");
            return;
        }
        PanTiltZoomState state = controller.getState();
        Integer panPos = state.getPanPosition();
        Integer tiltPos = state.getTiltPosition();
        Integer zoomPos = state.getZoomPosition();
        if (panPos != null && tiltPos != null && zoomPos != null) {
            setPanRange(state.getPanMin(), state.getPanMax(), panPos);
            setTiltRange(state.getTiltMin(), state.getTiltMax(), tiltPos);
            setZoomRange(state.getZoomMin(), state.getZoomMax(), zoomPos);
        }
        else {
            // positions are not known yet, ask the controller for them
            controller.getPanTiltZoom();
        }
    }

    /**
     * Only the two audio types count. The result picks the status text in setupViews.
     */
    private boolean isAudioStream(String streamTypeStr) {

        DeviceIdType streamType = DeviceIdType.valueOf(streamTypeStr);

        return streamType == DeviceIdType.audio_ip_id0   ||
                streamType == DeviceIdType.audio_voice_channel_id0;

    }
    /**
     * Same mapping as setPanRange, for the tilt bar and its label.
     */
    private void setTiltRange(int tiltMin, int tiltMax, int tiltPos){
        View fragView = getView();
        if (fragView == null) {
            return;
        }
        SeekBar tiltSb = (SeekBar)fragView.findViewById(R.id.tiltSeekBar);
        if (tiltSb != null) {
            tiltSb.setTag(tiltMin);

            int tiltRange = tiltMax - tiltMin;
            tiltSb.setMax(tiltRange);

            int tiltProgress = tiltPos - tiltMin;
            tiltSb.setProgress(tiltProgress);
        }

        TextView tvTiltValue = (TextView)fragView.findViewById(R.id.tvTiltValue);
        if (tvTiltValue != null) {
            tvTiltValue.setText(String.valueOf(tiltPos));
        }
    }

    /**
     * Mirror of onPanChanged: pan and home are disabled until the controller answers.
     */
    void onTiltChanged(SeekBar tiltSbSrc) {
        PanTiltZoomController controller = getPtzController();
        if (controller != null) {
            if (controller.getState().isPanTiltBusy() == false) {
                tiltSbSrc.setEnabled(false);
                controller.setPanTilt(panValue, tiltValue);
            }
        }
        setPanEnabled(false);
        setPanTiltHomeEnabled(false);
    }


    /**
     * Updates the flag and both buttons, since each depends on connected.
     */
    private void setConnected(Boolean isConnected) {
        connected = isConnected;
        updateConnectButton();
        updateRecordButton();
    }
    /**
     * Reads the file prefix and the split time. A split time that is not numeric makes parseInt
     * throw, and recordListener passes that to handleError.
     */
    private void startRecording(String recordPath) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        String prefix = settings.getString(
                getString(R.string.preference_record_prefix), "");
        if (prefix == null)
            prefix = "";
        String splitTimeStr = settings.getString(
                getString(R.string.preference_record_split_time), "0");
        int splitTime = 0;
        if (splitTimeStr != null && !splitTimeStr.isEmpty()) {
            splitTime = Integer.parseInt(splitTimeStr);
        }

        // Starts only when connected, not already recording and the player exists. Any other case
        // stops the recorder, which makes the record button a toggle.
        if (connected && !recording && mediaPlayer != null) {
            int flags = 0;

            // Both flags are set, so recording starts at once and files split by time. With the
            // default split time of "0", splitTime is 0.
            flags |= PlayerRecordFlags.forType(PlayerRecordFlags.PP_RECORD_AUTO_START);
            flags |= PlayerRecordFlags.forType(PlayerRecordFlags.PP_RECORD_SPLIT_BY_TIME);

            mediaPlayer.RecordSetup(recordPath, flags, splitTime, 0, prefix);
            mediaPlayer.RecordStart();

            // The flag is set right away. CP_RECORD_CLOSED clears it later from the player side.
            setRecording(true);
        }
        else {
            if (mediaPlayer != null) {
                mediaPlayer.RecordStop();
            }
            setRecording(false);
        }
    }


    private void setPanTiltHomeEnabled(boolean enabled){
        View fragView = getView();
        if (fragView == null) {
            return;
        }
        ImageButton ib = (ImageButton)fragView.findViewById(R.id.ibPanTiltHome);
        if (ib != null) {
            ib.setEnabled(enabled);
        }
    }

    /**
     * Same mapping as setPanRange, for the zoom bar and its label.
     */
    private void setZoomRange(int zoomMin, int zoomMax, int zoomPos){
        View fragView = getView();
        if (fragView == null) {
            return;
        }
        SeekBar zoomSb = (SeekBar)fragView.findViewById(R.id.seekBarZoom);
        if (zoomSb != null) {
            zoomSb.setTag(zoomMin);

            int zoomRange = zoomMax - zoomMin;
            zoomSb.setMax(zoomRange);

            int zoomProgress = zoomPos - zoomMin;
            zoomSb.setProgress(zoomProgress);
        }

        TextView tvZoomValue = (TextView)fragView.findViewById(R.id.tvZoomValue);
        if (tvZoomValue != null) {
            tvZoomValue.setText(String.valueOf(zoomPos));
        }
    }

    /**
     * Zoom is sent on its own and disables only its own bar. onZoomChanged(state, zoom) or
     * onZoomError turns it back on.
     */
    void onZoomChanged(SeekBar zoomSbSrc) {
        PanTiltZoomController controller = getPtzController();
        if (controller != null) {
            if (controller.getState().isZoomBusy() == false) {
                zoomSbSrc.setEnabled(false);
                controller.setZoom(zoomValue);
            }
        }
    }

    private void setRecording(Boolean recording) {
        this.recording = recording;
        updateRecordButton();
    }

    /**
     * The node ID must be non-empty and equal before the paths are compared.
     */
    private boolean isCurrentStream(Media media) {
        if (nodeId.isEmpty() || !nodeId.equals(media.getNodeId()))
            return false;
        return matchesStreamPath(media.getPath());
    }

    private boolean matchesStreamPath(String path) {
        try {
            URI url = new URI(streamUrl);
            String pathQuery = url.getPath();
            pathQuery = pathQuery.replaceFirst("/+", "");
            return pathQuery.equals(path);
        }
        catch (URISyntaxException e) {
            // ok to ignore
        }
        return false;
    }

    private void setPanEnabled(boolean enabled){
        View fragView = getView();
        if (fragView == null) {
            return;
        }
        SeekBar panSb = (SeekBar)fragView.findViewById(R.id.panSeekBar);
        if (panSb != null) {
            panSb.setEnabled(enabled);
        }
    }

    /**
     * Builds "SN-<serial>, <name>" and adds a location line with five decimals only when both
     * coordinates are present. For example, serial 12, named Cam, at 1.5, 2.25 gives "SN-12, Cam"
     * and then "Location: 1.50000, 2.25000". Black text undoes the red set by showStreamStopped.
     */
    private void showStreamDetails(Media media) {
        View fragView = getView();
        if (fragView == null) {
            return;
        }
        TextView tvStreamDetails = (TextView)fragView.findViewById(R.id.tvStreamDetails);
        if (tvStreamDetails != null) {
            String details = String.format("SN-%d, %s", media.getSerialNumber(), media.getName());
            String gpsDetails = null;
            Double lat = media.getLatitude();
            Double lon = media.getLongitude();
            if (lat != null && lon != null) {
                gpsDetails = String.format("Location: %.5f, %.5f", lat, lon);
            }
            if (gpsDetails != null) {
                details = String.format("%s\r\n%s", details, gpsDetails);
            }
            else {
                details = String.format("%s\r\n", details);
            }
            tvStreamDetails.setTextColor(Color.BLACK);
            tvStreamDetails.setText(details);
        }
    }

    /**
     * Exactly one of the hide and show toggle buttons is visible at a time.
     */
    private void setControlsVisible(Boolean visible) {
        View fragView = getView();
        if (fragView == null) {
            return;
        }

        ImageButton ibHideControls = (ImageButton)fragView.findViewById(R.id.ibHideControls);
        ImageButton ibShowControls = (ImageButton)fragView.findViewById(R.id.ibShowControls);

        int hideControlsVisibility = visible ? View.VISIBLE : View.GONE;
        int showControlsVisibility = !visible ? View.VISIBLE : View.GONE;

        if (ibHideControls != null) {
            ibHideControls.setVisibility(hideControlsVisibility);
        }

        if (ibShowControls != null) {
            ibShowControls.setVisibility(showControlsVisibility);
        }
    }

    private void setTiltEnabled(boolean enabled){
        View fragView = getView();
        if (fragView == null) {
            return;
        }
        SeekBar tiltSb = (SeekBar)fragView.findViewById(R.id.tiltSeekBar);
        if (tiltSb != null) {
            tiltSb.setEnabled(enabled);
        }
    }

    /**
     * The toast is shown even when there is no view to update.
     */
    private void showStreamStopped(Media media) {
        String details = String.format("SN-%d, %s", media.getSerialNumber(), media.getName());
        String stoppedMsg = String.format("Stream stopped, %s", details);
        View fragView = getView();
        if (fragView != null) {
            TextView tvStreamDetails = (TextView)fragView.findViewById(R.id.tvStreamDetails);
            if (tvStreamDetails != null) {
                tvStreamDetails.setTextColor(Color.RED);
                tvStreamDetails.setText(stoppedMsg);
            }
        }
        Toast.makeText(getActivity(), stoppedMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The PTZ rows follow the argument, while the stream and media bars are always shown. The
     * record button depends on hideRecordButton.
     */
    private void showControls(Boolean showControls) {
        View fragView = getView();
        int visibility = showControls ? View.VISIBLE : View.GONE;
        if (fragView != null) {
            setPTZButtonsVisibility(visibility);

            LinearLayout llStreamControls = (LinearLayout) fragView.findViewById(R.id.llStreamControls);
            if (llStreamControls != null)
                llStreamControls.setVisibility(View.VISIBLE);

            LinearLayout llMediaControls = (LinearLayout) fragView.findViewById(R.id.llMediaControls);
            if (llMediaControls != null)
                llMediaControls.setVisibility(View.VISIBLE);

            Button btnRecordMediaStream = (Button) fragView.findViewById(R.id.btnRecordMediaStream);
            int state = hideRecordButton ? View.INVISIBLE : View.VISIBLE;
            if (btnRecordMediaStream != null) {
                btnRecordMediaStream.setVisibility(state);
            }
        }
        setControlsVisible(true);
        hideControls = false;
    }

    private void setZoomEnabled(boolean enabled){
        View fragView = getView();
        if (fragView == null) {
            return;
        }
        SeekBar zoomSb = (SeekBar)fragView.findViewById(R.id.seekBarZoom);
        if (zoomSb != null) {
            zoomSb.setEnabled(enabled);
        }
    }

    /**
     * Destroys the player and nulls the field, so initPlayerView looks the view up again. Clearing
     * handler makes Status drop any further codes.
     */
    private void destroyMediaPlayer() {
        Log.d(TAG, "-destroyMediaPlayer()");
        System.gc();
        if (mediaPlayer != null) {
            mediaPlayer.onDestroy();
            mediaPlayer = null;
        }

        if(handler != null){
            handler = null;
        }
    }

    /**
     * Maps each boolean preference to 1 or 0, with a default of true, and parses the timeout
     * preferences, which default to "3000". A value that is not numeric makes parseInt throw.
     * mediaPlayer must already be set; reopenStream checks this first.
     */
    private void openMediaPlayer() {

        if (playerConfig == null) {
            playerConfig = new MediaPlayerConfig();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int decodingType = (prefs.getBoolean(getString(R.string.preference_video_decode),
                true) == true) ? 1 : 0;

        int rendererType = (prefs.getBoolean(getString(R.string.preference_opengl),
                true) == true) ? 1 : 0;

        int synchroEnable = (prefs.getBoolean(getString(R.string.preference_av_synchro),
                true) == true) ? 1 : 0;
        int enableAspectRatio = (prefs.getBoolean(getString(R.string.preference_aspect),
                true) == true) ? 1 : 0;

        int detectionTime = Integer.parseInt(prefs.getString(getString(R.string.pref_key_mediaplay_connnection_detection),
                "3000"));
        int bufferingTime = Integer.parseInt(prefs.getString(getString(R.string.pref_key_mediaplay_connnection_buffering),
                "3000"));

        playerConfig.setConnectionUrl(streamUrl);
        playerConfig.setConnectionNetworkProtocol(TransportMode.Auto.getCode());
        playerConfig.setConnectionBufferingTime(bufferingTime);
        playerConfig.setConnectionDetectionTime(detectionTime);
        playerConfig.setDecodingType(decodingType);
        playerConfig.setRendererType(rendererType);
        playerConfig.setSynchroEnable(synchroEnable);
        playerConfig.setSynchroNeedDropVideoFrames(1);
        playerConfig.setEnableColorVideo(1);
        playerConfig.setEnableAspectRatio(enableAspectRatio);
        playerConfig.setDataReceiveTimeout(3000);

        // Recording is left off in the config. startRecording sets it up later through
        // RecordSetup.
        playerConfig.setNumberOfCPUCores(0);
        playerConfig.setRecordPath("");
        playerConfig.setRecordFlags(0);
        playerConfig.setRecordSplitTime(0);
        playerConfig.setRecordSplitSize(0);

        // Passing this makes Status and OnReceiveData the player's callbacks. connected becomes
        // true as soon as Open returns, before any connect code arrives.
        mediaPlayer.Open(playerConfig, this);
        setConnected(true);
    }

    /**
     * Hooks a drawer listener that acts only when the drawer opens. handlePause removes it.
     */
    private void setupDrawer() {
        View fragView = getView();
        if (fragView == null)
            return;

        drawerLayout = (DrawerLayout) fragView.findViewById(R.id.drawer_layout);
        navList = (LinearLayout) fragView.findViewById(R.id.navList);


        if(drawerLayout!=null){

            drawerListener = new DrawerLayout.DrawerListener() {

                @Override
                public void onDrawerStateChanged(int arg0) {
                    //do nothing
                }

                @Override
                public void onDrawerOpened(View arg0) {
                    // bring the navigation list to the front and redraw it
                    navList.bringToFront();
                    navList.requestLayout();

                    LinearLayout llNetwork1 = (LinearLayout)navList.findViewById(R.id.llNetwork1);
                    if (llNetwork1 != null) {
                        llNetwork1.bringToFront();
                        llNetwork1.requestLayout();
                    }
                }

                @Override
                public void onDrawerSlide(View arg0, float arg1) {
                    //do nothing
                }

                @Override
                public void onDrawerClosed(View arg0) {
                    //do nothing
                }
            };

            drawerLayout.setDrawerListener(drawerListener);
        }

    }

    /**
     * Does nothing while getView() is null, as before the layout is inflated. So the calls from
     * handleCreate and onCreateView have no effect, and the work is done from
     * handleActivityCreated and handleResume.
     */
    private void setupViews() {
        View fragView = getView();
        if (fragView == null)
            return;

        View editStreamAddr = fragView.findViewById(R.id.edit_media_stream_address);
        if (editStreamAddr != null) {
            ((AutoCompleteTextView) editStreamAddr).setText(streamUrl);
        }

        // Resets connected and finds the player view before the buttons are set up.
        initPlayerView();

        Button btnRecordMediaStream = (Button) fragView.findViewById(R.id.btnRecordMediaStream);
        if (btnRecordMediaStream != null) {
            // Disabled until connected
            btnRecordMediaStream.setEnabled(false);
            btnRecordMediaStream.setOnClickListener(recordListener);
        }
        if (hideControls) {
            showMediaControls();
        } else {
            showControls(isPtzControllable);
        }

        ImageButton ibHideControls = (ImageButton)fragView.findViewById(R.id.ibHideControls);

        if (ibHideControls != null) {
            ibHideControls.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMediaControls();
                }
            });
        }

        ImageButton ibShowControls = (ImageButton)fragView.findViewById(R.id.ibShowControls);
        if (ibShowControls != null) {
            ibShowControls.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showControls(isPtzControllable);
                }
            });
        }

        TextView tvPlayerStatusText = (TextView)fragView.findViewById(R.id.tvPlayerStatusText);
        // Audio streams get a status text; all other types get an empty one.
        String statusMsg = isAudioStream(streamType) ? getString(R.string.media_play_audio) : "";
        if (tvPlayerStatusText != null) {
            tvPlayerStatusText.setText(statusMsg);
        }
        // The stop button is used without a null check, so the layout must contain it.
        Button btnStopStream = (Button)fragView.findViewById(R.id.btnStopStream);
        btnStopStream.setOnClickListener(stopStreamListener);

        // Busy fetcher status means a stop is already pending. With no fetcher for this node and
        // type, the button stays disabled.
        Fetcher streamController = getStreamController();
        if (streamController != null) {
            setStopPending(streamController.getStatus().isBusy());
        }
        else {
            btnStopStream.setEnabled(false);
        }

        Button btnConnectMediaStream = (Button)fragView.findViewById(R.id.btnConnectMediaStream);
        btnConnectMediaStream.setOnClickListener(reopenListener);

        ImageButton ibPanTiltHome = (ImageButton)fragView.findViewById(R.id.ibPanTiltHome);
        if (ibPanTiltHome != null) {
            ibPanTiltHome.setOnClickListener(panTiltHomeListener);
            ibPanTiltHome.setEnabled(true);
        }

        // Hook up zoom controls
        SeekBar zoomSb = (SeekBar)fragView.findViewById(R.id.seekBarZoom);
        if (zoomSb != null) {
            zoomSb.setOnSeekBarChangeListener(zoomListener);
        }
        Button zoomMinusBtn = (Button)fragView.findViewById(R.id.btnZoomMinus);
        if (zoomMinusBtn != null) {
            zoomMinusBtn.setOnClickListener(zoomMinusListener);
        }

        Button zoomPlusBtn = (Button)fragView.findViewById(R.id.btnZoomPlus);
        if (zoomPlusBtn != null) {
            zoomPlusBtn.setOnClickListener(zoomPlusListener);
        }

        // Hook up pan controls
        SeekBar panSb = (SeekBar)fragView.findViewById(R.id.panSeekBar);
        if (panSb != null) {
            panSb.setOnSeekBarChangeListener(panListener);
        }

        Button panMinusBtn = (Button)fragView.findViewById(R.id.btnPanMinus);
        if (panMinusBtn != null){
            panMinusBtn.setOnClickListener(panMinusListener);
        }

        Button panPlusBtn = (Button)fragView.findViewById(R.id.btnPanPlus);
        if (panPlusBtn != null){
            panPlusBtn.setOnClickListener(panPlusListener);
        }

        //hook up tilt controls
        SeekBar tiltSb = (SeekBar)fragView.findViewById(R.id.tiltSeekBar);
        if (tiltSb != null) {
            tiltSb.setOnSeekBarChangeListener(tiltListener);
        }

        Button tiltMinusBtn = (Button)fragView.findViewById(R.id.btnTiltMinus);
        if (tiltMinusBtn != null){
            tiltMinusBtn.setOnClickListener(tiltMinusListener);
        }

        Button tiltPlusBtn = (Button)fragView.findViewById(R.id.btnTiltPlus);
        if (tiltPlusBtn != null){
            tiltPlusBtn.setOnClickListener(tiltPlusListener);
        }

        // Placeholder ranges with each position at its minimum. The real values come from
        // initPanTiltZoom or the controller callbacks.
        setPanRange(PanTiltZoomController.defaultPanMin, PanTiltZoomController.defaultPanMax, PanTiltZoomController.defaultPanMin);
        setTiltRange(PanTiltZoomController.defaultTiltMin, PanTiltZoomController.defaultTiltMax, PanTiltZoomController.defaultTiltMin);
        setZoomRange(PanTiltZoomController.defaultZoomMin, PanTiltZoomController.defaultZoomMax, PanTiltZoomController.defaultZoomMin);

        setupDrawer();
    }


    /**
     * Looks up the node on each call. Returns null when the node is unknown.
     */
    private Fetcher getStreamController() {
        Node node = GalnoNoApplication.getNode(nodeId);
        return node != null ? node.getFetcher(streamType) : null;
    }

    /**
     * Registers this fragment for fetch results and media add or remove events. handlePause clears
     * it.
     */
    private void registerStreamListener() {
        Fetcher streamController = getStreamController();
        if (streamController != null) {
            streamController.setListener(this);
        }
    }
    private void unregisterStreamListener() {
        Fetcher streamController = getStreamController();
        if (streamController != null) {
            streamController.clearListener();
        }
    }

    /**
     * Looks up the node's PTZ controller on each call, or returns null.
     */
    private PanTiltZoomController getPtzController() {
        Node node = GalnoNoApplication.getNode(nodeId);
        return node != null ? node.getPanTiltZoomController() : null;
    }

    private void registerPtzListener() {
        PanTiltZoomController controller = getPtzController();
        if (controller != null) {
            controller.setListener(this);
        }
    }

    private void unregisterPtzListener() {
        PanTiltZoomController controller = getPtzController();
        if (controller != null) {
            controller.clearListener();
        }
    }




    /**
     * The player is the view in the layout. It is looked up, and player notifications are let in
     * again, only while the field is null; both are cleared by destroyMediaPlayer. Connected is
     * reset even when there is no view.
     */
    private void initPlayerView() {
        setConnected(false);
        View fragView = getView();
        if (fragView == null) {
            return;
        }

        // The view is looked up only when the field is empty, which is after construction or after
        // destroyMediaPlayer.
        if(mediaPlayer == null){
            mediaPlayer = (MediaPlayer)fragView.findViewById(R.id.vegPlayerView);
            mediaPlayer.setBackgroundColor(Color.LTGRAY);
            handler = notifyHandler;
        }
    }

    /**
     * Shows disconnect while connected and connect otherwise.
     */
    final void updateConnectButton() {
        View fragView = getView();
        if (fragView != null) {
            Button btn = (Button)fragView.findViewById(R.id.btnConnectMediaStream);
            if (btn != null) {
                if (connected) {
                    btn.setText(getString(R.string.media_play_disconnect));
                }
                else {
                    btn.setText(getString(R.string.media_play_connect));
                }
            }
        }
    }



    /**
     * Text and LED follow the recording flag. The button is enabled only when connected is true,
     * availability is Busy and the state is Connected. For example, a connect start (Busy)
     * followed by a connect success (Connected) after openMediaPlayer enables it.
     */
    final void updateRecordButton() {
        View fragView = getView();
        if (fragView != null) {
            Button btn = (Button)fragView.findViewById(R.id.btnRecordMediaStream);
            if (btn != null) {
                if (recording) {
                    btn.setText(getText(R.string.media_play_stop_record));
                }
                else {
                    btn.setText(getText(R.string.media_play_record));
                }

                btn.setEnabled(connected && playerAvailability != null && playerAvailability == AvailabilityState.Busy &&
                        connectionState == ConnectionState.Connected);
            }

            ImageView ivRecordLED = (ImageView)fragView.findViewById(R.id.ivRecordLED);
            if (ivRecordLED != null) {
                if (recording) {
                    ivRecordLED.setVisibility(View.VISIBLE);
                }
                else {
                    ivRecordLED.setVisibility(View.INVISIBLE);
                }
            }

        }
    }




    /**
     * Needs a player and a non-empty URL. openMediaPlayer already marks the state connected, and
     * the final setConnected refreshes the buttons again.
     */
    final void reopenStream() {
        if (mediaPlayer != null && !streamUrl.isEmpty()) {
            mediaPlayer.Close();
            setConnected(false);
            openMediaPlayer();
            setConnected(true);
        }
    }


    /**
     * Needs the module installed, API 19 or higher, and the fixed card path mounted. Because &&
     * stops early, getStorageState(File), which needs API 19, is not called on older systems.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    final boolean isSdCardAvailable() {
        int sdkVersion = Build.VERSION.SDK_INT;
        return (ModuleLicenseChecker.checkModuleInstalled(getActivity())
                && sdkVersion >= 19 && Environment.getStorageState(new File("/storage/extSdCard")).equals(Environment.MEDIA_MOUNTED));
    }

    /**
     * Reads the literal key "RECORD_TO_SD_CARD", which defaults to false.
     */
    final boolean isRecordToSdCard() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return settings.getBoolean("RECORD_TO_SD_CARD", false);
    }

    /**
     * Shows a one-button dialog for a missing SD card; OK dismisses it.
     */
    final void showSdCardError() {
        final Dialog dialog = new Dialog(getActivity(),
                R.style.borderless_dialog);
        dialog.setContentView(R.layout.dialog_one_button);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.media_play_record_error));

        TextView tvText = (TextView) dialog.findViewById(R.id.tvText);
        tvText.setText(getString(R.string.media_play_sdcard_not_found));

        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        btnOk.setText(getString(R.string.ok));
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Disables the stop button and asks the fetcher to fetch. onFetchSuccess or onFetchError turns
     * the button back on. With no fetcher, nothing happens.
     */
    final void stopStream() {
        Fetcher streamController = getStreamController();
        if (streamController != null) {
            setStopPending(true);
            streamController.fetch();
        }
    }
    /**
     * Pan, tilt and home are disabled even when no controller is found. They come back only
     * through onPanTiltChanged or onPanTiltError.
     */
    final void moveToPanTiltHome() {
        PanTiltZoomController controller = getPtzController();
        if (controller != null) {
            controller.goHome();
        }
        setPanEnabled(false);
        setTiltEnabled(false);
        setPanTiltHomeEnabled(false);
    }

    /**
     * Raw frame data from the player is only logged here; 0 is returned.
     */
    @Override
    public int OnReceiveData(ByteBuffer buffer, int size, long pts) {
        Log.d(TAG, "From Native Player OnReceiveData: size: " + size + ", pts: " + pts);
        return 0;
    }

    /**
     * Codes that do not map to a PlayerNotifyCodes value are dropped, and so is everything once
     * destroyMediaPlayer has cleared the handler. The return value is always 0.
     */
    @Override
    public int Status(int code) {
        // forValue gives null for codes it does not know, which the next check drops.
        PlayerNotifyCodes notifyCode = PlayerNotifyCodes.forValue(code);
        if ((null == handler) || (null == notifyCode)) {
            return 0;
        }

        int msgId = 0;
        Log.d(TAG, "Form Native Player status: " + code);

        // The switch has only a default branch, so msgId is always the code's ordinal.
        switch (PlayerNotifyCodes.forValue(code)) {
            default:
                msgId = PlayerNotifyCodes.forValue(code).ordinal();
                break;
        }

        Message msg = new Message();
        msg.obj = notifyCode;
        msg.what = msgId;
        // Removing pending messages with the same what keeps only the newest of a repeated code.
        // For example, two VDP_STOPPED codes sent before the handler runs are handled once.
        handler.removeMessages(msgId);
        lastNotifyCode = msg.what;
        handler.sendMessage(msg);
        return 0;
    }

    /**
     * Takes the folder name from a preference, defaulting to "TARCRecordings". The folder goes on
     * the fixed card path when the module is installed and the card is wanted, and under the
     * public Movies directory otherwise. It returns the path once the folder exists or is made,
     * and "" if that fails.
     */
    public String getRecordingPath(Boolean useSdCard) {
        String recordPath = "";

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String recordFolder = settings.getString(getString(R.string.preference_record_folder), "TARCRecordings");
        if (recordFolder == null) {
            recordFolder = "TARCRecordings";
        }

        File fullRecordPath;

        if (ModuleLicenseChecker.checkModuleInstalled(getActivity()) && useSdCard) {
            String sdCardPath = "/storage/extSdCard/";
            fullRecordPath = new File(sdCardPath + recordFolder);
        }
        else {
            fullRecordPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), recordFolder);
        }

        if (fullRecordPath.exists() || fullRecordPath.mkdirs()) {
            recordPath = fullRecordPath.getPath();
        }
        else {
            Log.d(TAG, "Failed to create recording path=" + fullRecordPath.getAbsolutePath());
        }

        return recordPath;
    }

    /**
     * Restores both bars from the controller state, using the minimum when a position is unknown.
     * It then turns pan, tilt and home back on so the user can try again.
     */
    @Override
    public void onPanTiltError(int error, String msg) {
        String title = "Pan-Tilt update failed.";
        Log.d(TAG, String.format("%s \r\nstatusCode=%d, '%s'", title, error, msg));
        if (getActivity() != null) {
            Toast.makeText(getActivity(), title, Toast.LENGTH_LONG).show();
        }
        PanTiltZoomController controller = getPtzController();
        if (controller != null) {
            PanTiltZoomState state = controller.getState();
            int panValue;
            Integer panPos = state.getPanPosition();
            if (panPos != null) {
                panValue = panPos.intValue();
            }
            else {
                panValue = state.getPanMin();
            }
            setPanRange(state.getPanMin(), state.getPanMax(), panValue);

            int tiltValue;
            Integer tiltPos = state.getTiltPosition();
            if (tiltPos != null) {
                tiltValue = tiltPos.intValue();
            }
            else {
                tiltValue = state.getTiltMin();
            }
            setTiltRange(state.getTiltMin(), state.getTiltMax(), tiltValue);
            setPanEnabled(true);
            setTiltEnabled(true);
            setPanTiltHomeEnabled(true);
        }
        else {
            Log.e(TAG, "Can't get ptz controller in onZoomUpdateFail");
        }
    }

    /**
     * Shows details only for the media matching this node and stream path.
     */
    @Override
    public void onMediaAdded(Media media) {
        if (isCurrentStream(media)) {
            showStreamDetails(media);
        }
    }

    /**
     * Keeps the last zoomValue when the report has no zoom. The bar is turned back on after
     * onZoomChanged(SeekBar) disabled it.
     */
    @Override
    public void onZoomChanged(PanTiltZoomState state, Integer zoom) {
        Integer currentZoom = (zoom != null) ? zoom.intValue() : this.zoomValue;
        setZoomRange(state.getZoomMin(), state.getZoomMax(), currentZoom);
        setZoomEnabled(true);
    }

    /**
     * Null pan or tilt keeps the last value. Both values are written back into the state, so a
     * later initPanTiltZoom finds the pan and tilt positions already set.
     */
    @Override
    public void onPanTiltChanged(PanTiltZoomState state, Integer pan, Integer tilt) {
        View fragView = getView();
        if (fragView != null) {
            ImageButton ibHome = (ImageButton)fragView.findViewById(R.id.ibPanTiltHome);
            if (ibHome != null) {
                ibHome.setEnabled(true);
            }
        }
        Integer currentPan = (pan != null) ? pan.intValue() : this.panValue;
        Integer currentTilt = (tilt != null) ? tilt.intValue() : this.tiltValue;
        this.panValue = currentPan;
        this.tiltValue = currentTilt;
        state.setPanPosition(currentPan);
        state.setTiltPosition(currentTilt);
        setPanRange(state.getPanMin(), state.getPanMax(), currentPan);
        setTiltRange(state.getTiltMin(), state.getTiltMax(), currentTilt);
        setPanEnabled(true);
        setTiltEnabled(true);
        setPanTiltHomeEnabled(true);
    }



    /**
     * Stop finished: turn the stop button back on.
     */
    @Override
    public void onFetchSuccess(String serialNumber, DeviceIdType type, RequestState status) {
        setStopPending(false);
    }



    /**
     * The stop failed; turn the button back on and tell the user if the fragment is still
     * attached.
     */
    @Override
    public void onFetchError(String serialNumber, DeviceIdType type, RequestState status, int error, String msg) {
        setStopPending(false);
        Log.d(TAG, String.format("%s \r\nstatusCode=%d, '%s'", getString(R.string.media_stream_stop_failed), error, msg));
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.media_stream_stop_failed), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Enabled is the opposite of pending. The button is used without a null check.
     */
    void setStopPending(boolean pending){
        View fragView = getView();
        if (fragView == null) {
            return;
        }
        Button stopStreamBtn = (Button)fragView.findViewById(R.id.btnStopStream);
        if (pending) {
            stopStreamBtn.setEnabled(false);
        }
        else {
            stopStreamBtn.setEnabled(true);
        }
    }

    /**
     * setupViews runs first so the player view is found before onResume and reopenStream use it.
     * The listeners are added after that, and PTZ only when it is allowed.
     */
    @Override
    protected void handleResume() {
        Log.d(TAG, "-onResume()");

        setupViews();

        if (mediaPlayer != null) {
            mediaPlayer.onResume();
            reopenStream();
        }

        registerStreamListener();

        if (isPtzControllable) {
            registerPtzListener();
            initPanTiltZoom(getPtzController());
        }
    }

    /**
     * Restores the zoom bar from the controller state, falling back to the minimum, and turns it
     * back on.
     */
    @Override
    public void onZoomError(int error, String msg) {
        String title = "Zoom update failed.";
        Log.d(TAG, String.format("%s \r\nstatusCode=%d, '%s'", title, error, msg));
        if (getActivity() != null) {
            Toast.makeText(getActivity(), title, Toast.LENGTH_LONG).show();
        }
        PanTiltZoomController controller = getPtzController();
        if (controller != null) {
            PanTiltZoomState state = controller.getState();
            int zoomValue;
            Integer zoomPos = state.getZoomPosition();
            if (zoomPos != null) {
                zoomValue = zoomPos.intValue();
            }
            else {
                zoomValue = state.getZoomMin();
            }
            setZoomRange(state.getZoomMin(), state.getZoomMax(), zoomValue);
            setZoomEnabled(true);
        }
        else {
            Log.e(TAG, "Can't get ptz controller in onZoomUpdateFail");
        }
    }

    /**
     * Reads the arguments with no null check and rebuilds the views, now that the layout exists.
     */
    @Override
    public void handleActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "-onActivityCreated()");

        Bundle args = getArguments();
        streamUrl = args.getString("streamURL");
        isPtzControllable = args.getBoolean("isPTZControllable");
        hideControls = args.getBoolean("shouldHideControls");

        nodeId = getArguments().getString("nodeID");
        streamType = getArguments().getString("streamType");
        // Only video-capable stream types keep the record button visible.
        hideRecordButton = !DeviceIdType.valueOf(streamType).isVideoCapable();

        setupViews();
    }

    /**
     * Marks the stream as stopped when its media is removed from the node.
     */
    @Override
    public void onMediaRemoved(Media media) {
        if (isCurrentStream(media)) {
            showStreamStopped(media);
        }
    }

    /**
     * Undoes handleResume: pauses the player, drops the listeners and detaches the drawer
     * listener.
     */
    @Override
    protected void handlePause() {
        Log.d(TAG, TAG + "-onPause()");
        if (mediaPlayer != null) {
            mediaPlayer.onPause();
        }
        unregisterStreamListener();
        if (isPtzControllable) {
            unregisterPtzListener();
        }
        if (drawerLayout != null) {
            drawerLayout.setDrawerListener(null);
        }
    }

    /**
     * Passes the stop on to the player view.
     */
    @Override
    protected void handleStop() {
        Log.d(TAG, "-onStop()");
        if (mediaPlayer != null) {
            mediaPlayer.onStop();
        }
    }

    /**
     * The player is destroyed before the drawer's helper fragment is removed with a close
     * transition.
     */
    @Override
    protected void handleDestroyView() {
        destroyMediaPlayer();
        Log.d(TAG, "-onDestroyView()");

        NetworkStatusMediaHelperFragment fragment = (NetworkStatusMediaHelperFragment)getFragmentManager().findFragmentByTag("TARC-NetStatMediaHelper");

        if (fragment != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            ft.remove(fragment);

            ft.commit();
        }
    }




    @Override
    protected void handleDestroy() {
        Log.d(TAG, "-onDestroy()");
    }

    @Override
    protected void handleDetach() {
        Log.d(TAG, "-onDetach()");
    }

    /**
     * Reads the arguments before inflating; setupViews does nothing yet because there is no view.
     * The helper fragment is put into navList under its tag, and an existing instance is reused.
     * After a RuntimeException the return value may be null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        try {
            Log.d(TAG, "-onCreateView()");

            if (getArguments() != null) {
                streamUrl = getArguments().getString("streamURL");
                isPtzControllable = getArguments().getBoolean("isPTZControllable");
                hideControls = getArguments().getBoolean("shouldHideControls");

                nodeId = getArguments().getString("nodeID");
                streamType = getArguments().getString("streamType");
                hideRecordButton = !DeviceIdType.valueOf(streamType).isVideoCapable();
                setupViews();
            }

            view = inflater.inflate(R.layout.fragment_media_drawer, container,
                    false);

            // Set up fragment inside navigation view
            NetworkStatusMediaHelperFragment fragment = (NetworkStatusMediaHelperFragment)getFragmentManager().findFragmentByTag("TARC-NetStatMediaHelper");

            if (fragment == null) {
                fragment = NetworkStatusMediaHelperFragment.newInstance();
            }

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // replace puts the helper fragment in the navList container, whose ID the inflated
            // layout provides.
            ft.replace(R.id.navList, fragment, "TARC-NetStatMediaHelper");

            ft.commit();


        }catch ( RuntimeException rex){
            handleError(rex);
        }

        return view;
    }

    @Override
    protected void handleAttach(Activity activity) {
        Log.d(TAG, "-onAttach()");
    }

    /**
     * Same argument reading as onCreateView; setupViews has no view yet at this point.
     */
    @Override
    protected void handleCreate(Bundle savedInstanceState) {
        Log.d(TAG, "-onCreate()");
        if (getArguments() != null) {
            streamUrl = getArguments().getString("streamURL");
            isPtzControllable = getArguments().getBoolean("isPTZControllable");
            hideControls = getArguments().getBoolean("shouldHideControls");
            nodeId = getArguments().getString("nodeID");
            streamType = getArguments().getString("streamType");
            hideRecordButton = !DeviceIdType.valueOf(streamType).isVideoCapable();
            setupViews();
        }
    }


}
