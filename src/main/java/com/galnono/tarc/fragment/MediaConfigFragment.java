/*
 * Edits a node's video stream settings (codec, H.264 or MJPEG parameters, network target, capture
 * duration, triggers and report timer) and pushes them to the device. On resume it copies the
 * node's media and sensor configs into working fields and fills the widgets from them. On OK,
 * validateConfig rebuilds both working configs from the widgets, and a Yes in the confirm dialog
 * starts a chain of API calls: a default sensor config, then the media config, then the edited
 * sensor config, which is sent only when the media config lists triggers. Each callback starts the
 * next step from the savedMediaConfig and savedSensorConfig snapshots and updates the node's
 * stored configs only after a 200 at the last step. showingProgress pairs the overlay's show and
 * hide across the dialog and every callback, and the device-name switches in three methods must
 * offer the same option lists in the same order.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.tarc.R;
import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.model.Node;

import java.util.Random;

import unnamed.ConfigChangeCallback;
import unnamed.DeviceIdType;
import unnamed.ErrorCode;
import unnamed.MediaConfig;
import unnamed.NetworkConfig;
import unnamed.NodeException;
import unnamed.SensorConfig;
import unnamed.SleepMode;
import unnamed.SpinnerAdapter;
import unnamed.Timer;
import unnamed.TimerId;
import unnamed.TriggerFeature;
import unnamed.TriggerType;
import unnamed.VideoConfig;
import unnamed.WirelessFeature;

/**************************************************************************************************/
public class MediaConfigFragment extends BaseFragment
/**************************************************************************************************/
{
	/**
	 * Returns a uniform int from low to high inclusive: nextInt(high - low + 1) gives 0..high-low,
	 * then low shifts it, so (4, 9) yields 4..9. The bound must be positive, so low may not exceed
	 * high.
	 */
	final int randomInt( int low, int high )
	{
		return random.nextInt( high - low + 1 ) + low;
	}

	/**
	 * Draws like randomInt, then the mask clears the lowest bit, which rounds an odd draw down to
	 * the even number below it. With (5000, 65535) the draw 65535 becomes 65534 and 5001 becomes
	 * 5000, so the result is an even value from 5000 to 65534.
	 */
	final int randomEvenInt( int low, int high )
	{
		return (random.nextInt( high - low + 1 ) + low) & 0xFFFFFFFE;
	}

	/**
	 * True while the MainActivity overlay raised by the confirm button is showing. Every path that
	 * hides the overlay checks and resets it, so show and hide run once per attempt.
	 */
	boolean   showingProgress = false;
	/**
	 * Key into GalnoNoApplication.getNode for every lookup. It is taken from the fragment
	 * arguments in handleActivityCreated and must be set before setupSpinners reads the node's
	 * name.
	 */
	String    nodeId;
	/**
	 * mediaConfig is the working copy that the form edits, or null once the stream is cleared.
	 * savedMediaConfig is the snapshot taken on Yes, which the API callbacks send and later store
	 * on the node.
	 */
	MediaConfig   mediaConfig, savedMediaConfig;
	/**
	 * Working copy and Yes-time snapshot of the sensor config, paired the same way as the media
	 * config fields above.
	 */
	SensorConfig    sensorConfig, savedSensorConfig;
	/**
	 * Shows the capture duration chosen on the seek bar. Both the seek bar listener and
	 * populateFromConfig write to it.
	 */
	TextView    captureDurationLabel;
	private ArrayAdapter<String> codecAdapter;
	/**
	 * The confirm dialog. Its cancel and button listeners reach it through this field, so they act
	 * on the dialog built by the latest click.
	 */
	Dialog dialog;
	Random random = new Random();
	public MediaConfigFragment()
	{
	}

	/**
	 * Stores the node id in the arguments under "nodeId", the key that handleActivityCreated reads
	 * back.
	 */
	public static MediaConfigFragment newInstance( String nodeId  )
	{
		MediaConfigFragment fragment = new MediaConfigFragment();

		Bundle args = new Bundle();
		args.putString( "nodeId", nodeId );
		fragment.setArguments( args );
		return fragment;
	}

	/**
	 * Reads the node by nodeId, not from the parameter. Its configs are copied through the copy
	 * constructors, so edits on the form leave the node's own objects alone until a save succeeds.
	 * A missing config stays null here, and populateFromConfig then leaves the matching widgets as
	 * they are.
	 */
	private void applyNodeConfig( Node node )
	{
		MediaConfig mediaConfigData = GalnoNoApplication.getNode(nodeId).getMediaConfig();
		if (mediaConfigData != null)
		{
			mediaConfig = new MediaConfig( mediaConfigData );
		}
		else
		{
			mediaConfig = null;
		}

		SensorConfig sensorConfigData = GalnoNoApplication.getNode(nodeId).getSensorConfig();
		if (sensorConfigData != null)
		{
			this.sensorConfig = new SensorConfig( sensorConfigData );
		}
		else
		{
			this.sensorConfig = null;
		}

		populateFromConfig();
	}

	/**
	 * Returns true for any non-null, non-empty string, so a string of spaces passes.
	 */
	private boolean isNotBlank( String string )
	{
		return ((string != null) && !string.isEmpty());
	}

	/**
	 * Wires the click listeners and fills every spinner and the duration seek bar. It does nothing
	 * when the view is not yet created, and it needs nodeId because the device name picks the
	 * option arrays.
	 */
	private void setupSpinners()
	{
		View view = getView();
		if (view != null)
		{
			view.findViewById( R.id.llNetworkPort ).setOnClickListener( addressClickListener );
			view.findViewById( R.id.btnOk ).setOnClickListener( confirmListener );

			Resources resources = getResources();

			String[] strings = null;
			// The lowercased device name picks the codec list, and any unknown name gets the same
			// list as "tw-610". Spinner positions 0, 1 and 2 are read as none, H.264 and MJPEG by
			// codecSelectedListener, validateConfig and populateFromConfig.
			switch (GalnoNoApplication.getNode(nodeId).getName().toLowerCase())
			{
				case "tw-400":
					strings = resources.getStringArray( R.array.TW400StreamSupport );
					break;
				case "tw-550-01":
					strings = resources.getStringArray( R.array.TW55001StreamSupport );
					break;
				case "tw-610":
					strings = resources.getStringArray( R.array.TW610StreamSupport );
					break;
				default:
					strings = resources.getStringArray( R.array.TW610StreamSupport );
					break;
			}

			int white = resources.getColor( R.color.white );
			codecAdapter = new SpinnerAdapter( getActivity(), R.layout.spinner_item, strings, white );

			((Spinner) view.findViewById( R.id.spVideoCodec )).setAdapter( codecAdapter );
			((Spinner) view.findViewById( R.id.spVideoCodec )).setOnItemSelectedListener(codecSelectedListener);

			captureDurationLabel = (TextView) view.findViewById( R.id.tvCaptureDurationSetting );

			((SeekBar) view.findViewById( R.id.sbCaptureDuration )).setMax( 31 );
			((SeekBar) view.findViewById( R.id.sbCaptureDuration )).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
				{
					// Example: progress 9 shows "10 min", and buildStreamConfig stores 600 seconds
					// for it. Only the top value, 31, shows "Continuous".
					if (progress == 31)
					{
						captureDurationLabel.setText("Continuous");
					}
					else
					{
						captureDurationLabel.setText( String.format("%s min", progress+1) );
					}

				}
				@Override
				public void onStartTrackingTouch( SeekBar seekBar )
				{
				}

				@Override
				public void onStopTrackingTouch( SeekBar seekBar )
				{
				}
			});

			// The H.264 preset list per device. Its entry order must match the setSelection
			// indices in populateFromConfig, and its text must match the case strings in
			// buildH264Config, because the selected item's text is what gets parsed. Unknown names
			// get the "tw-400" list here, which matches the default branches of those two methods.
			switch (GalnoNoApplication.getNode(nodeId).getName().toLowerCase())
			{
				case "tw-400":
					((Spinner) view.findViewById( R.id.spH264Params )).setAdapter( new SpinnerAdapter( getActivity(), R.layout.spinner_item, resources.getStringArray( R.array.H264ParamsTw400 ), white ) );
					break;
				case "tw-550-01":
					((Spinner) view.findViewById( R.id.spH264Params )).setAdapter( new SpinnerAdapter( getActivity(), R.layout.spinner_item, resources.getStringArray( R.array.H264ParamsTw55001 ), white ) );
					break;
				case "tw-610":
					((Spinner) view.findViewById( R.id.spH264Params )).setAdapter( new SpinnerAdapter( getActivity(), R.layout.spinner_item, resources.getStringArray( R.array.H264ParamsTw610 ), white ) );
					break;
				default:
					((Spinner) view.findViewById( R.id.spH264Params )).setAdapter( new SpinnerAdapter( getActivity(), R.layout.spinner_item, resources.getStringArray( R.array.H264ParamsTw400 ), white ) );
					break;
			}

			((Spinner) view.findViewById( R.id.spMjpegCaptureSize )).setAdapter( new SpinnerAdapter( getActivity(), R.layout.spinner_item, resources.getStringArray( R.array.MjpegCaptureSize ), white ) );
			((Spinner) view.findViewById( R.id.spMjpegQuality )).setAdapter( new SpinnerAdapter( getActivity(), R.layout.spinner_item, resources.getStringArray( R.array.MjpegQuality ), white ) );
			((Spinner) view.findViewById( R.id.spMjpegUpdateInterval )).setAdapter( new SpinnerAdapter( getActivity(), R.layout.spinner_item, resources.getStringArray( R.array.MjpegDuration ), white ) );

			((Spinner) view.findViewById( R.id.spStreamQoS )).setAdapter( new SpinnerAdapter( getActivity(), R.layout.spinner_item, resources.getStringArray( R.array.VideoSourceQoS ), white ) );

			((Spinner) view.findViewById( R.id.spTriggerDuration )).setAdapter(new SpinnerAdapter( getActivity(), R.layout.spinner_item, resources.getStringArray( R.array.PeriodicTrigger  ), white ) );
		}
	}

	/**
	 * Shows only the sections that belong to the chosen codec position. Positions above 2 leave
	 * the visibility as it was.
	 */
	AdapterView.OnItemSelectedListener codecSelectedListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected( AdapterView<?> parent, View view, int pos, long id )
		{
			View topView = getView();
			if (topView != null)
			{
				// Position 0 means no stream, so the H.264, MJPEG, network and trigger sections
				// are all hidden. Positions 1 and 2 show their own codec section plus the shared
				// network and trigger sections.
				if (pos == 0)
				{
					topView.findViewById(R.id.llH264).setVisibility(View.GONE);
					topView.findViewById(R.id.llMJpeg).setVisibility(View.GONE);
					topView.findViewById(R.id.llNetwork).setVisibility(View.GONE);
					topView.findViewById(R.id.llStreamTrigger).setVisibility(View.GONE);
				}
				else if (pos == 1)
				{
					topView.findViewById(R.id.llH264).setVisibility(View.VISIBLE);
					topView.findViewById(R.id.llMJpeg).setVisibility(View.GONE);
					topView.findViewById(R.id.llNetwork).setVisibility(View.VISIBLE);
					topView.findViewById(R.id.llStreamTrigger).setVisibility(View.VISIBLE);
				}
				else if (pos == 2)
				{
					topView.findViewById(R.id.llH264).setVisibility(View.GONE);
					topView.findViewById(R.id.llMJpeg).setVisibility(View.VISIBLE);
					topView.findViewById(R.id.llNetwork).setVisibility(View.VISIBLE);
					topView.findViewById(R.id.llStreamTrigger).setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onNothingSelected( AdapterView<?> parent )
		{
			View topView = getView();
			if (topView != null)
			{
				topView.findViewById( R.id.llH264 ).setVisibility(View.GONE);
				topView.findViewById( R.id.llMJpeg ).setVisibility(View.GONE);
				topView.findViewById( R.id.llNetwork ).setVisibility(View.GONE);
				topView.findViewById( R.id.llStreamTrigger ).setVisibility(View.GONE);
			}		}
	};

	/**
	 * Handles OK: it validates the form, raises the overlay and asks for confirmation. Nothing is
	 * sent to the device until Yes is pressed.
	 */
	View.OnClickListener confirmListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			try
			{
				// validateConfig rebuilds mediaConfig and sensorConfig from the widgets as a side
				// effect. When it returns false, a toast is the only result and no overlay is
				// shown.
				if (validateConfig())
				{
					// The guard keeps repeated OK clicks from stacking overlays before a hide
					// happens.
					if (!showingProgress)
					{
						((MainActivity) getActivity()).showOverlay();
						showingProgress = true;
					}

					// A new dialog is built on every click and replaces the field, so the
					// listeners below always refer to this instance.
					dialog = new Dialog( getActivity(), R.style.borderless_dialog );
					dialog.setContentView( R.layout.dialog_two_buttons );
					// Back or a touch outside cancels as No does
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface d )
						{
							dialog.findViewById( R.id.btnCancel ).performClick();
						}
					});
					((TextView) dialog.findViewById( R.id.tvTitle )).setText( getString( R.string.stream_confirm_changing ) );
					((TextView) dialog.findViewById(R.id.tvText )).setText( (mediaConfig != null) ? getString( R.string.stream_warn_changing ) : getString( R.string.stream_warn_clearing ) );

					Button button = (Button) dialog.findViewById( R.id.btnCancel );
					button.setText( getString( R.string.no ) );
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							dialog.dismiss();
							// No ends the attempt here, so the overlay must come down. The shown
							// code starts no API call on this path.
							if (showingProgress)
							{
								((MainActivity) getActivity()).hideOverlay();
								showingProgress = false;
							}
						}
					});

					button = (Button) dialog.findViewById( R.id.btnOk );
					button.setText( getString( R.string.yes ) );
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							dialog.dismiss();

							// The callbacks read these two fields, not mediaConfig and
							// sensorConfig, when they continue the chain and update the node.
							// They are copies, so the node never holds what this form edits.
							savedMediaConfig  = (mediaConfig != null) ? new MediaConfig( mediaConfig ) : null;
							savedSensorConfig = (sensorConfig != null) ? new SensorConfig( sensorConfig ) : null;
							// First save the sensor config with the default sensor config
							GalnoNoApplication.getApi().setSensorConfiguration(GalnoNoApplication.getNode(nodeId), createDefaultSensorConfig(), clearSensorCallback );
						}
					});

					dialog.show();
				}
				else
				{
					Toast.makeText(getActivity(), R.string.error_invalid_config, Toast.LENGTH_LONG).show();
				}
			}
			catch ( IllegalStateException e )
			{
				Log.e( "TARC-MediaConfigFrgmnt", "Error - disconnect from activity? " + e );
			}
			catch ( RuntimeException e )
			{
				handleError( e );
			}
		}
	};

	/**
	 * Builds a fresh config in which the wireless feature and triggers 0, 1 and video are
	 * disabled, the idle time is 0 and the sleep mode is always_on. No audio trigger is set on it.
	 * The Yes handler sends it as the first step, and saveMediaNoTriggerCallback stores it on the
	 * node.
	 */
	final SensorConfig createDefaultSensorConfig()
	{
		SensorConfig sensorConfig = new SensorConfig();
		sensorConfig.setIdleTime( 0 );
		sensorConfig.setSleepMode( SleepMode.always_on );

		WirelessFeature wireless = new WirelessFeature();
		wireless.setEnabled(false);
		wireless.setWakeOnTrigger(false);
		wireless.setWakeOnWireless(false);
		sensorConfig.setWireless(wireless);

		TriggerFeature trigger0 = new TriggerFeature(TriggerType.trigger_0);
		trigger0.setEnabled( false );
		trigger0.setWakeOnTrigger( false );
		trigger0.setWakeOnWireless( false );

		TriggerFeature trigger1 = new TriggerFeature(TriggerType.trigger_1);
		trigger1.setEnabled( false );
		trigger1.setWakeOnTrigger( false );
		trigger1.setWakeOnWireless( false );

		TriggerFeature video = new TriggerFeature(TriggerType.trigger_video);
		video.setEnabled( false );
		video.setWakeOnTrigger( false );
		video.setWakeOnWireless( false );

		sensorConfig.setTrigger0(trigger0);
		sensorConfig.setTrigger1(trigger1);
		sensorConfig.setTriggerVideo(video);

		return sensorConfig;
	}

	/**
	 * A blank media config. It is sent in place of a null savedMediaConfig when the stream is
	 * being cleared.
	 */
	final MediaConfig createDefaultMediaConfig()
	{
		return new MediaConfig();
	}

	/**
	 * Second step of the chain, run after the default sensor config reply. On a 200 it sends the
	 * media config and picks the next callback from its trigger list.
	 */
	ConfigChangeCallback clearSensorCallback = new ConfigChangeCallback()
	{
		@Override
		public void onResponse( int status, String responseBody )
		{
			try {
				if (status == 200) {
					if (savedMediaConfig != null) {
						// A media config that lists triggers needs the edited sensor config sent
						// afterwards, so its reply goes to saveMediaWithTriggerCallback. Without
						// triggers, the media save is the last step.
						if (savedMediaConfig.getTriggers().size() > 0) {
							GalnoNoApplication.getApi().setMediaConfiguration(GalnoNoApplication.getNode(nodeId), savedMediaConfig, saveMediaWithTriggerCallback);
						} else {
							GalnoNoApplication.getApi().setMediaConfiguration(GalnoNoApplication.getNode(nodeId), savedMediaConfig, saveMediaNoTriggerCallback);
						}
					} else {
						// The stream was cleared, so a blank media config is sent. The node later
						// stores null as its media config, because savedMediaConfig is null.
						GalnoNoApplication.getApi().setMediaConfiguration(GalnoNoApplication.getNode(nodeId), createDefaultMediaConfig(), saveMediaNoTriggerCallback);
					}
				} else {
					// Any status other than 200 ends the chain here. The media config is never
					// sent and the node's stored configs stay as they were.
					if (showingProgress) {
						((MainActivity) getActivity()).hideOverlay();
						showingProgress = false;
					}
					Log.e("TARC-MediaConfigFrgmnt", "Sensor Clear: " + responseBody);
					Toast.makeText(getActivity(), "Error Clearing Stream", Toast.LENGTH_SHORT).show();
				}
			}
			catch (IllegalStateException e) {
				Log.e("TARC-MediaConfigFrgmnt", "Error - disconnect from activity?", e);
			}
			catch (NullPointerException e)
			{
				Log.e("TARC-MediaConfigFrgmnt", "Error", e );
			}
			catch ( RuntimeException e )
			{
				handleError( e );
			}
		}
	};

	/**
	 * Third step, used only when the media config lists triggers. On a 200 it sends the edited
	 * sensor config, and on a failure it drops the overlay and reports the error.
	 */
	ConfigChangeCallback saveMediaWithTriggerCallback = new ConfigChangeCallback()
	{
		@Override
		public void onResponse( int status, String responseBody )
		{
			try {
				if (status == 200) {
					// savedSensorConfig is not null here: the media config gets triggers only
					// inside buildStreamConfig, which also creates sensorConfig before Yes copies
					// it.
					GalnoNoApplication.getApi().setSensorConfiguration( GalnoNoApplication.getNode(nodeId), savedSensorConfig, saveSensorCallback );
				} else {
					if (showingProgress) {
						((MainActivity) getActivity()).hideOverlay();
						showingProgress = false;
					}
					Log.e("TARC-MediaConfigFrgmnt", "Media Save With Trigger: " + responseBody);
					Toast.makeText(getActivity(), "Error Saving Media", Toast.LENGTH_SHORT).show();
				}
			}
			catch (IllegalStateException e) {
				Log.e("TARC-MediaConfigFrgmnt", "Error - disconnect from activity?." + e);
			}
			catch ( RuntimeException e )
			{
				handleError( e );
			}
		}
	};

	/**
	 * Last step when the media config has no triggers. The overlay is hidden before the status
	 * check, so success and failure both clear it.
	 */
	ConfigChangeCallback saveMediaNoTriggerCallback = new ConfigChangeCallback()
	{
		@Override
		public void onResponse( int status, String responseBody )
		{
			try {
				if (showingProgress) {
					((MainActivity) getActivity()).hideOverlay();
					showingProgress = false;
				}
				if (status == 200) {
					Toast.makeText(getActivity(), "Settings Saved", Toast.LENGTH_SHORT).show();
					// The node's stored configs are replaced only on a 200 at the end of the
					// chain. A failure at any step leaves them as they were. Without triggers the
					// device kept the default sensor config of the first step.
					GalnoNoApplication.getNode(nodeId).setMediaConfig(savedMediaConfig);
					GalnoNoApplication.getNode(nodeId).setSensorConfig(createDefaultSensorConfig());
				} else {
					Log.e("TARC-MediaConfigFrgmnt", "Media Save No Trigger: " + responseBody);
					Toast.makeText(getActivity(), "Error Saving Media", Toast.LENGTH_SHORT).show();
				}
			}
			catch ( NullPointerException e)
			{
				Log.e("TARC-MediaConfigFrgmnt", "Error", e );
			}
		}
	};

	/**
	 * Last step of the chain with triggers. The overlay is hidden first, apart from a
	 * NullPointerException, which is only logged, so a failed save still ends the progress state.
	 */
	ConfigChangeCallback saveSensorCallback = new ConfigChangeCallback()
	{
		@Override
		public void onResponse( int status, String responseBody )
		{
			// Set only for a status other than 200. The error toast then runs in its own try,
			// apart from the success path.
			boolean error = false;
			try
			{
				if (showingProgress)
				{
					((MainActivity) getActivity()).hideOverlay();
					showingProgress = false;
				}
			}
			catch (NullPointerException e)
			{
				Log.e("TARC-MediaConfigFrgmnt", "Error", e );
			}

			if (status == 200) {
				try {
					Toast.makeText(getActivity(), "Settings Saved", Toast.LENGTH_SHORT).show();
				}
				catch (IllegalStateException | NullPointerException e) {
					Log.e( "TARC-MediaConfigFrgmnt", "Error", e );
				}
				// Both snapshots are stored only here, so a failure at any earlier step leaves the
				// node's configs untouched.
				GalnoNoApplication.getNode( nodeId ).setMediaConfig( savedMediaConfig );
				GalnoNoApplication.getNode( nodeId ).setSensorConfig( savedSensorConfig );
			}
			else {
				error = true;
			}

			if (error)
			{
				try
				{
					Toast.makeText( getActivity(), "Error Saving Sensor", Toast.LENGTH_SHORT ).show();
				}
				catch ( IllegalStateException | NullPointerException e )
				{
					Log.e( "TARC-MediaConfigFrgmnt", "Error", e );
				}
			}
		}
	};

	/**
	 * Fills the address and port fields with random values that pass buildStreamConfig's port
	 * check.
	 */
	View.OnClickListener addressClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				String addr = String.format("22%s.23%s.%s.%s",
				                            randomInt( 4, 9 ),
				                            randomInt( 0, 9 ),
				                            randomInt( 0, 255 ),
				                            randomInt( 0, 255 ));
				// randomEvenInt keeps the port even and between 5000 and 65534, inside the range
				// that buildStreamConfig requires.
				String port = Integer.toString(randomEvenInt(5000, 65535));
				View view = getView();
				if (view != null)
				{
					((TextView) view.findViewById(R.id.etAddress)).setText(addr);
					((TextView) view.findViewById(R.id.etPort)).setText(port);
				}
			}
			catch ( RuntimeException e )
			{
				handleError( e );
			}
		}
	};

	/**
	 * Rebuilds the working configs from the widgets according to the codec position and reports
	 * whether the result is acceptable. Any exception, such as a NumberFormatException from an
	 * empty TTL or port field, is logged and gives false. Fields already written to mediaConfig or
	 * sensorConfig before the failure keep those values.
	 */
	final boolean validateConfig()
	{
		boolean ok = false;

		try
		{
			View view = getView();
			if (view != null)
			{
				int codecPosition = ((Spinner)view.findViewById( R.id.spVideoCodec )).getSelectedItemPosition();
				switch ( codecPosition )
				{
					// Position 0, or any position other than 1 and 2, means no stream. mediaConfig
					// becomes null and the check passes, which makes the confirm dialog show the
					// clearing warning.
					default:
						this.mediaConfig = null;
						ok = true;
						break;

					case 1: /* H264 */
						ok = buildH264Config();
						break;

					case 2: /* MJPEG */
						ok = buildMjpegConfig();
						break;
				}
			}
		}
		catch ( Exception e)
		{
			Log.e("TARC-MediaConfigFrgmnt", "Exception occurred in validating media config: "+ e.getMessage() );
		}

		return ok;
	}

	/**
	 * Pushes the working configs into the widgets, which is the reverse of the build methods. With
	 * a null mediaConfig nothing changes. Values that match no case leave their spinner at its
	 * current position.
	 */
	private void populateFromConfig()
	{
		View view = getView();
		if (view != null)
		{
			if ( mediaConfig != null)
			{
				// Codec, preset and network fields are filled only for the "video_stream" type.
				// The duration and sensor sections below run for any non-null mediaConfig.
				if ( "video_stream".equals(mediaConfig.getType()) )
				{
					VideoConfig videoCfg = mediaConfig.getVideo();
					if (videoCfg != null)
					{
						try {
							// The codec is compared in lower case, so "H.264" as written by
							// buildH264Config and "M-JPEG" as written by buildMjpegConfig both
							// match.
							if (videoCfg.getCodec().toLowerCase().equals("h.264")) {
								((Spinner) view.findViewById(R.id.spVideoCodec)).setSelection(1);
								// Rebuilds the preset label from the stored values. For example,
								// 640x480 at 10 fps and a bit rate of 384000 gives "640x480,
								// 10fps, 384kbps", which is position 7 on a "tw-400".
								String h264Cfg = String.format("%s, %sfps, %skbps",
								                               videoCfg.getCaptureSize(), videoCfg.getFrameRate(), videoCfg.getBitRate() / 1000);
								switch (GalnoNoApplication.getNode(nodeId).getName().toLowerCase()) {
									case "tw-400":
										// These labels and positions must follow the device's
										// H.264 array order set up in setupSpinners. A label that
										// matches no case leaves the preset spinner unchanged.
										switch (h264Cfg) {
											case "320x240, 5fps, 64kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(0);
												break;
											case "320x240, 7fps, 128kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(1);
												break;
											case "320x240, 10fps, 192kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(2);
												break;
											case "320x240, 15fps, 256kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(3);
												break;
											case "320x240, 15fps, 384kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(4);
												break;
											case "640x480, 5fps, 192kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(5);
												break;
											case "640x480, 7fps, 256kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(6);
												break;
											case "640x480, 10fps, 384kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(7);
												break;
										}
										break;
									case "tw-550-01":
										switch (h264Cfg) {
											case "320x240, 5fps, 128kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(0);
												break;
											case "320x240, 10fps, 256kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(1);
												break;
											case "320x240, 15fps, 384kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(2);
												break;
											case "640x480, 5fps, 256kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(3);
												break;
											case "640x480, 10fps, 384kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(4);
												break;
											case "1280x720, 15fps, 512kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(5);
												break;
											case "1280x720, 15fps, 1024kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(6);
												break;
										}
										break;
									case "tw-610":
										switch (h264Cfg) {
											case "320x240, 5fps, 128kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(0);
												break;
											case "320x240, 10fps, 256kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(1);
												break;
											case "320x240, 15fps, 384kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(2);
												break;
											case "640x480, 5fps, 256kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(3);
												break;
											case "640x480, 10fps, 384kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(4);
												break;
										}
										break;
									default:
										switch (h264Cfg) {
											case "320x240, 5fps, 64kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(0);
												break;
											case "320x240, 7fps, 128kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(1);
												break;
											case "320x240, 10fps, 192kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(2);
												break;
											case "320x240, 15fps, 256kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(3);
												break;
											case "320x240, 15fps, 384kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(4);
												break;
											case "640x480, 5fps, 192kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(5);
												break;
											case "640x480, 7fps, 256kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(6);
												break;
											case "640x480, 10fps, 384kbps":
												((Spinner) view.findViewById(R.id.spH264Params)).setSelection(7);
												break;
										}
										break;
								}
							}
							else if (videoCfg.getCodec().toLowerCase().equals("m-jpeg")) {
								((Spinner) view.findViewById(R.id.spVideoCodec)).setSelection(2);

								// Capture size and quality are compared as stored, with case kept,
								// so their spinner text must match these strings.
								switch (videoCfg.getCaptureSize()) {
									case "720x480":
										((Spinner) view.findViewById(R.id.spMjpegCaptureSize)).setSelection(0);
										break;
									case "640x480":
										((Spinner) view.findViewById(R.id.spMjpegCaptureSize)).setSelection(1);
										break;
									case "320x240":
										((Spinner) view.findViewById(R.id.spMjpegCaptureSize)).setSelection(2);
										break;

								}

								switch (videoCfg.getQuality()) {
									case "High":
										((Spinner) view.findViewById(R.id.spMjpegQuality)).setSelection(0);
										break;
									case "Medium":
										((Spinner) view.findViewById(R.id.spMjpegQuality)).setSelection(1);
										break;
									case "Low":
										((Spinner) view.findViewById(R.id.spMjpegQuality)).setSelection(2);
										break;
								}

								// buildMjpegConfig stores the interval as "1/" followed by the
								// spinner text, so a stored "1/5" comes back as position 2.
								switch (videoCfg.getUpdateInterval()) {
									case "1/1":
										((Spinner) view.findViewById(R.id.spMjpegUpdateInterval)).setSelection(0);
										break;
									case "1/2":
										((Spinner) view.findViewById(R.id.spMjpegUpdateInterval)).setSelection(1);
										break;
									case "1/5":
										((Spinner) view.findViewById(R.id.spMjpegUpdateInterval)).setSelection(2);
										break;
									case "1/10":
										((Spinner) view.findViewById(R.id.spMjpegUpdateInterval)).setSelection(3);
										break;
									case "1/20":
										((Spinner) view.findViewById(R.id.spMjpegUpdateInterval)).setSelection(4);
										break;
								}
							}
						}
						catch (Exception e)
						{
							Log.e("TARC-MediaConfigFrgmnt", "Error", e);
							return;
						}
					}

					// Fills the address, port and TTL fields as text, which buildStreamConfig
					// parses back with Integer.parseInt.
					NetworkConfig networkCfg = mediaConfig.getNetwork();
					if (networkCfg != null)
					{
						((TextView) view.findViewById(R.id.etAddress)).setText(networkCfg.getMulticastAddress());
						((TextView) view.findViewById(R.id.etPort)).setText(Integer.toString(networkCfg.getMulticastPort()));
						((EditText) view.findViewById(R.id.etStreamTTL)).setText(Integer.toString(networkCfg.getMulticastTimeToLive()));

						// Only "High" and "Low" are mapped, to positions 0 and 1. Any other QoS
						// value leaves the spinner as it is.
						switch (networkCfg.getQos()) {
							case "High":
								((Spinner) view.findViewById(R.id.spStreamQoS)).setSelection(0);
								break;
							case "Low":
								((Spinner) view.findViewById(R.id.spStreamQoS)).setSelection(1);
								break;
						}
					}
				}
				try
				{
					// The stored duration is in seconds, e.g. 300 / 60 = 5 minutes, shown at
					// progress 4, up to 31 minutes at progress 30. Any value that does not parse as
					// an int lands in the catch below and is shown as continuous.
					int duration = Integer.parseInt( mediaConfig.getDuration() )/60;
					// Durations above 31 minutes show as continuous, the same as a value that does
					// not parse.
					if (duration <= 31)
					{
						((SeekBar) view.findViewById( R.id.sbCaptureDuration )).setProgress(duration - 1);
						captureDurationLabel.setText(String.format("%s min", duration));
					}
					else
					{
						((SeekBar) view.findViewById( R.id.sbCaptureDuration )).setProgress(31);
						captureDurationLabel.setText("Continuous");
					}
				}
				catch (NumberFormatException e)
				{
					Log.e( "TARC-MediaConfigFrgmnt", "Error", e );
					((SeekBar) view.findViewById(R.id.sbCaptureDuration)).setProgress(31);
					captureDurationLabel.setText("Continuous");
				}
				// The trigger checkboxes mirror the enabled flags of triggers 0 and 1. The timer
				// loop below only reads sensorConfig timers whose name appears in the media
				// config's trigger list.
				if ( sensorConfig != null )
				{
					TriggerFeature trigger0 = sensorConfig.getTrigger0();
					TriggerFeature trigger1 = sensorConfig.getTrigger1();

					if (trigger0 != null)
						((CheckBox) view.findViewById( R.id.cbTriggerA ) ).setChecked(trigger0.isEnabled() );

					if (trigger1 != null)
						((CheckBox) view.findViewById( R.id.cbTriggerB ) ).setChecked(trigger1.isEnabled() );

					// The first listed timer sets the report spinner, and the break stops the
					// loop. Durations in seconds map 0, 3600, 10800, 21600 and 43200 to positions
					// 0 to 4, the reverse of the switch in buildStreamConfig.
					for (Timer reportTimer : sensorConfig.getTimers())
					{
						if (mediaConfig.getTriggers().contains(reportTimer.getName()))
						{
							switch ( reportTimer.getDuration() )
							{
								case 0:
									((Spinner) view.findViewById(R.id.spTriggerDuration)).setSelection(0);
									break;
								case 3600:
									((Spinner) view.findViewById( R.id.spTriggerDuration )).setSelection(1);
									break;
								case 10800:
									((Spinner) view.findViewById( R.id.spTriggerDuration )).setSelection(2);
									break;
								case 21600:
									((Spinner) view.findViewById( R.id.spTriggerDuration )).setSelection(3);
									break;
								case 43200:
									((Spinner) view.findViewById( R.id.spTriggerDuration )).setSelection(4);
									break;
							}
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Builds an H.264 video config from the preset spinner and then the shared stream settings. It
	 * creates mediaConfig if it is null, and the result is true only when the preset text is known
	 * and buildStreamConfig passes.
	 */
	private boolean buildH264Config()
	{
		boolean ok = false;
		// Starts at 1 and drops to 0 only in a default branch, when the selected preset text
		// matches no case for the device.
		int h264 = 1;
		View view = getView();
		if (view != null)
		{
			if (mediaConfig == null)
			{
				mediaConfig = new MediaConfig();
			}
			// The new video config is filled in full and installed with setVideo below, so the old
			// video stays readable until its orientation and PTZ values are copied.
			VideoConfig videoConfig = mediaConfig.newVideo();
			switch (GalnoNoApplication.getNode(nodeId).getName().toLowerCase())
			{
				case "tw-400":
					// The selected item's text is parsed by exact match, so these case strings
					// must equal the entries of the array chosen for this device in setupSpinners.
					String h264Params = ((Spinner) view.findViewById(R.id.spH264Params)).getSelectedItem().toString();
					switch ( h264Params )
					{
						case "320x240, 5fps, 64kbps":
							videoConfig.setCaptureSize("320x240");
							videoConfig.setFrameRate(5);
							videoConfig.setBitRate(64000);
							h264 = 1;
							break;
						case "320x240, 7fps, 128kbps":
							videoConfig.setCaptureSize("320x240");
							videoConfig.setFrameRate(7);
							videoConfig.setBitRate(128000);
							h264 = 1;
							break;
						case "320x240, 10fps, 192kbps":
							videoConfig.setCaptureSize("320x240");
							videoConfig.setFrameRate(10);
							videoConfig.setBitRate(192000);
							h264 = 1;
							break;
						case "320x240, 15fps, 256kbps":
							videoConfig.setCaptureSize("320x240");
							videoConfig.setFrameRate(15);
							videoConfig.setBitRate(256000);
							h264 = 1;
							break;
						case "320x240, 15fps, 384kbps":
							videoConfig.setCaptureSize("320x240");
							videoConfig.setFrameRate(15);
							videoConfig.setBitRate(384000);
							h264 = 1;
							break;
						case "640x480, 5fps, 192kbps":
							videoConfig.setCaptureSize("640x480");
							videoConfig.setFrameRate(5);
							videoConfig.setBitRate(192000);
							h264 = 1;
							break;
						case "640x480, 7fps, 256kbps":
							videoConfig.setCaptureSize("640x480");
							videoConfig.setFrameRate(7);
							videoConfig.setBitRate(256000);
							h264 = 1;
							break;
						case "640x480, 10fps, 384kbps":
							videoConfig.setCaptureSize("640x480");
							videoConfig.setFrameRate(10);
							videoConfig.setBitRate(384000);
							h264 = 1;
							break;
						default:
							h264 = 0;
							break;
					}
					break;
				case "tw-550-01":
					h264Params = ((Spinner) view.findViewById(R.id.spH264Params)).getSelectedItem().toString();
					switch (h264Params) {
						case "320x240, 5fps, 128kbps":
							videoConfig.setCaptureSize("320x240");
							videoConfig.setFrameRate(5);
							videoConfig.setBitRate(128000);
							break;
						case "320x240, 10fps, 256kbps":
							videoConfig.setCaptureSize("320x240");
							videoConfig.setFrameRate(10);
							videoConfig.setBitRate(256000);
							break;
						case "320x240, 15fps, 384kbps":
							videoConfig.setCaptureSize("320x240");
							videoConfig.setFrameRate(15);
							videoConfig.setBitRate(384000);
							break;
						case "640x480, 5fps, 256kbps":
							videoConfig.setCaptureSize("640x480");
							videoConfig.setFrameRate(5);
							videoConfig.setBitRate(256000);
							break;
						case "640x480, 10fps, 384kbps":
							videoConfig.setCaptureSize("640x480");
							videoConfig.setFrameRate(10);
							videoConfig.setBitRate(384000);
							break;
						case "1280x720, 15fps, 512kbps":
							videoConfig.setCaptureSize("1280x720");
							videoConfig.setFrameRate(15);
							videoConfig.setBitRate(512000);
							break;
						case "1280x720, 15fps, 1024kbps":
							videoConfig.setCaptureSize("1280x720");
							videoConfig.setFrameRate(15);
							videoConfig.setBitRate(1024000);
							break;
						default:
							h264 = 0;
							break;
					}
					break;
				case "tw-610":
					h264Params = ((Spinner) view.findViewById(R.id.spH264Params)).getSelectedItem().toString();
					switch (h264Params) {
						case "320x240, 5fps, 128kbps":
							videoConfig.setCaptureSize("320x240");
							videoConfig.setFrameRate(5);
							videoConfig.setBitRate(128000);
							break;
						case "320x240, 10fps, 256kbps":
							videoConfig.setCaptureSize("320x240");
							videoConfig.setFrameRate(10);
							videoConfig.setBitRate(256000);
							break;
						case "320x240, 15fps, 384kbps":
							videoConfig.setCaptureSize("320x240");
							videoConfig.setFrameRate(15);
							videoConfig.setBitRate(384000);
							break;
						case "640x480, 5fps, 256kbps":
							videoConfig.setCaptureSize("640x480");
							videoConfig.setFrameRate(5);
							videoConfig.setBitRate(256000);
							break;
						case "640x480, 10fps, 384kbps":
							videoConfig.setCaptureSize("640x480");
							videoConfig.setFrameRate(10);
							videoConfig.setBitRate(384000);
							break;
						default:
							h264 = 0;
							break;
					}
					break;
				default:
					h264Params = ((Spinner) view.findViewById(R.id.spH264Params)).getSelectedItem().toString();
					switch (h264Params) {
						case "320x240, 5fps, 64kbps":
							videoConfig.setCaptureSize("320x240");
							videoConfig.setFrameRate(5);
							videoConfig.setBitRate(64000);
							break;
						case "320x240, 7fps, 128kbps":
							videoConfig.setCaptureSize("320x240");
							videoConfig.setFrameRate(7);
							videoConfig.setBitRate(128000);
							break;
						case "320x240, 10fps, 192kbps":
							videoConfig.setCaptureSize("320x240");
							videoConfig.setFrameRate(10);
							videoConfig.setBitRate(192000);
							break;
						case "320x240, 15fps, 256kbps":
							videoConfig.setCaptureSize("320x240");
							videoConfig.setFrameRate(15);
							videoConfig.setBitRate(256000);
							break;
						case "320x240, 15fps, 384kbps":
							videoConfig.setCaptureSize("320x240");
							videoConfig.setFrameRate(15);
							videoConfig.setBitRate(384000);
							break;
						case "640x480, 5fps, 192kbps":
							videoConfig.setCaptureSize("640x480");
							videoConfig.setFrameRate(5);
							videoConfig.setBitRate(192000);
							break;
						case "640x480, 7fps, 256kbps":
							videoConfig.setCaptureSize("640x480");
							videoConfig.setFrameRate(7);
							videoConfig.setBitRate(256000);
							break;
						case "640x480, 10fps, 384kbps":
							videoConfig.setCaptureSize("640x480");
							videoConfig.setFrameRate(10);
							videoConfig.setBitRate(384000);
							break;
						default:
							h264 = 0;
							break;
					}
					break;
			}
			// The codec is written as "H.264" even when no preset matched. Only the false result
			// keeps such a config from being sent.
			videoConfig.setCodec("H.264");
			// Orientation and PTZ support are not on the form, so they come from the current video
			// before setVideo replaces it. Without this copy they would be lost on every save.
			if (mediaConfig != null && mediaConfig.getVideo() != null)
			{
				videoConfig.setOrientation( mediaConfig.getVideo().getOrientation());
				videoConfig.setPtzSupported( mediaConfig.getVideo().isPtzSupported() );
			}
			mediaConfig.setVideo(videoConfig);

			// Runs even when the preset did not match, so the network, trigger and sensor fields
			// are still rebuilt.
			boolean streamCfg = buildStreamConfig();

			ok = (h264 != 0) && streamCfg;
		}
		return ok;
	}

	/**
	 * Builds an MJPEG video config from the size, quality and interval spinners and then the
	 * shared stream settings. It returns true only when every value is non-empty and
	 * buildStreamConfig passes.
	 */
	private boolean buildMjpegConfig()
	{
		boolean ok = false;

		View view = getView();
		if (view != null)
		{
			if (mediaConfig == null)
			{
				mediaConfig = new MediaConfig();
			}
			VideoConfig videoConfig = mediaConfig.newVideo();
			videoConfig.setCaptureSize( ((Spinner) view.findViewById(R.id.spMjpegCaptureSize)).getSelectedItem().toString() );
			ok = isNotBlank( videoConfig.getCaptureSize() );

			videoConfig.setQuality(((Spinner) view.findViewById(R.id.spMjpegQuality)).getSelectedItem().toString());
			ok &= isNotBlank( videoConfig.getQuality() );

			// The interval is stored as "1/" plus the spinner text. A selected item of "10", for
			// example, becomes "1/10", the form that populateFromConfig matches.
			videoConfig.setUpdateInterval( String.format( "1/%s",((Spinner) view.findViewById(R.id.spMjpegUpdateInterval)).getSelectedItem().toString()) );
			ok &= isNotBlank( videoConfig.getUpdateInterval() );

			videoConfig.setCodec( "M-JPEG" );
			if (mediaConfig != null && mediaConfig.getVideo() != null)
			{
				videoConfig.setOrientation( mediaConfig.getVideo().getOrientation());
				videoConfig.setPtzSupported( mediaConfig.getVideo().isPtzSupported() );
			}
			mediaConfig.setVideo( videoConfig );

			ok &= buildStreamConfig();
		}
		return ok;
	}

	/**
	 * Writes the network, duration, trigger and timer settings shared by both codecs into
	 * mediaConfig, and rebuilds sensorConfig to match. The caller must have set mediaConfig first.
	 */
	private boolean buildStreamConfig()
	{
		boolean ok = false;
		View view = getView();
		if (view != null)
		{
			if (sensorConfig == null)
			{
				sensorConfig = new SensorConfig();
			}
			mediaConfig.setMediaId( DeviceIdType.video_id0 );
			mediaConfig.setType("video_stream");

			NetworkConfig networkConfig = mediaConfig.newNetwork();
			networkConfig.setQos( ((Spinner) view.findViewById(R.id.spStreamQoS)).getSelectedItem().toString() );

			// The checks below join with the non-short-circuit &, so every field is still set
			// after a failed check. Only an exception from parseInt stops the method early.
			ok = isNotBlank( networkConfig.getQos() );

			// An empty or non-numeric field throws NumberFormatException here. validateConfig
			// catches it and returns false.
			networkConfig.setMulticastTimeToLive(Integer.parseInt(((EditText) view.findViewById(R.id.etStreamTTL)).getText().toString()));
			ok &= ((networkConfig.getMulticastTimeToLive() >= 0) & (networkConfig.getMulticastTimeToLive() <= 255));

			networkConfig.setMulticastPort(Integer.parseInt( ((TextView) view.findViewById(R.id.etPort)).getText().toString()));
			// The port must be even and between 5000 and 65535: 5001 fails as odd, 4998 fails as
			// too low, and 65534 passes.
			ok &= (5000 <= networkConfig.getMulticastPort()) & (networkConfig.getMulticastPort() <= 65535) & ((networkConfig.getMulticastPort() % 2) == 0);

			networkConfig.setMulticastAddress( ((TextView) view.findViewById(R.id.etAddress)).getText().toString() );
			ok &= isNotBlank( networkConfig.getMulticastAddress() );

			mediaConfig.setNetwork( networkConfig );

			// Progress 31 stores the continuous value. Any other progress p stores (p + 1) * 60
			// seconds, so progress 9 stores "600".
			int duration = ((SeekBar)view.findViewById( R.id.sbCaptureDuration )).getProgress();
			if (duration == 31)
			{
				mediaConfig.setDuration("18446744073709552000"); // continuous capture
			}
			else
			{
				mediaConfig.setDuration(Integer.toString((duration + 1) * 60));
			}

			// Triggers and timers are cleared before they are rebuilt, so unchecked boxes or a
			// changed report interval leave no stale entries behind.
			mediaConfig.clearTriggers();

			sensorConfig.clearTimers();
			// Every streaming save sets an idle time of 60, the always_on sleep mode, and a
			// wireless feature that is enabled and wakes on wireless. The form has no controls for
			// these.
			sensorConfig.setIdleTime( 60 );
			sensorConfig.setSleepMode( SleepMode.always_on );

			WirelessFeature wireless = new WirelessFeature();
			wireless.setEnabled(true);
			wireless.setWakeOnTrigger(false);
			wireless.setWakeOnWireless(true);
			sensorConfig.setWireless(wireless);

			TriggerFeature trigger0 = new TriggerFeature(TriggerType.trigger_0);
			// A checked box enables the trigger with both wake flags and adds its name to the
			// media triggers. That name makes clearSensorCallback send this sensor config at the
			// end of the chain.
			if (((CheckBox) view.findViewById( R.id.cbTriggerA ) ).isChecked() )
			{
				trigger0.setEnabled( true );
				trigger0.setWakeOnTrigger( true );
				trigger0.setWakeOnWireless( true );
				mediaConfig.addTrigger( TriggerType.trigger_0.toString() );
			}
			else
			{
				trigger0.setEnabled( false );
				trigger0.setWakeOnTrigger( false );
				trigger0.setWakeOnWireless( false );
			}

			TriggerFeature trigger1 = new TriggerFeature(TriggerType.trigger_1);
			if (((CheckBox) view.findViewById( R.id.cbTriggerB ) ).isChecked() )
			{
				trigger1.setEnabled( true );
				trigger1.setWakeOnTrigger( true );
				trigger1.setWakeOnWireless( true );
				mediaConfig.addTrigger( TriggerType.trigger_1.toString() );
			}
			else
			{
				trigger1.setEnabled( false );
				trigger1.setWakeOnTrigger( false );
				trigger1.setWakeOnWireless( false );
			}

			// The video and audio triggers have no checkboxes. Their current objects are kept from
			// sensorConfig, and an enabled one adds its name to the media triggers. With no
			// current object, a new disabled one is stored.
			TriggerFeature triggerVideo = new TriggerFeature(TriggerType.trigger_video);
			if(sensorConfig != null && sensorConfig.getTriggerVideo() != null) {
				triggerVideo = sensorConfig.getTriggerVideo();
				if (triggerVideo.isEnabled()) {
					mediaConfig.addTrigger(TriggerType.trigger_video.toString());
				}
			}

			TriggerFeature triggerAudio = new TriggerFeature(TriggerType.trigger_audio);
			if(sensorConfig != null && sensorConfig.getTriggerAudio() != null) {
				triggerAudio =  sensorConfig.getTriggerAudio();
				if (triggerAudio.isEnabled()) {
					mediaConfig.addTrigger(TriggerType.trigger_audio.toString());
				}
			}
			sensorConfig.setTrigger0( trigger0 );
			sensorConfig.setTrigger1( trigger1 );
			sensorConfig.setTriggerVideo( triggerVideo);
			sensorConfig.setTriggerAudio( triggerAudio);

			// Positions 1 to 4 add a repeating timer_0 of 1, 3, 6 or 12 hours (3600 to 43200
			// seconds) and list it as a media trigger. Position 0 adds no timer.
			switch ( ((Spinner)view.findViewById( R.id.spTriggerDuration )).getSelectedItemPosition() )
			{
				case 1: //1hr
				{
					Timer reportTimer = new Timer(TimerId.timer_0);
					reportTimer.setEnabled(true);
					reportTimer.setDuration(3600);
					reportTimer.setRepeating( true );
					reportTimer.setWakeOnTrigger( true );
					reportTimer.setWakeOnWireless( true );
					sensorConfig.addTimer( reportTimer );
					mediaConfig.addTrigger( TimerId.timer_0.toString() );
				} break;

				case 2: //3hr
				{
					Timer reportTimer = new Timer(TimerId.timer_0);
					reportTimer.setEnabled( true );
					reportTimer.setDuration( 10800 );
					reportTimer.setRepeating( true );
					reportTimer.setWakeOnTrigger( true );
					reportTimer.setWakeOnWireless( true );
					sensorConfig.addTimer( reportTimer );
					mediaConfig.addTrigger( TimerId.timer_0.toString() );
				} break;

				case 3: // 6hr
				{
					Timer reportTimer = new Timer(TimerId.timer_0);
					reportTimer.setEnabled( true );
					reportTimer.setDuration( 21600 );
					reportTimer.setRepeating( true );
					reportTimer.setWakeOnTrigger( true );
					reportTimer.setWakeOnWireless( true );
					sensorConfig.addTimer( reportTimer );
					mediaConfig.addTrigger( TimerId.timer_0.toString() );

				} break;

				case 4: // 12hr
				{
					Timer reportTimer = new Timer(TimerId.timer_0);
					reportTimer.setEnabled( true );
					reportTimer.setDuration( 43200 );
					reportTimer.setRepeating( true );
					reportTimer.setWakeOnTrigger( true );
					reportTimer.setWakeOnWireless( true );
					sensorConfig.addTimer(reportTimer);
					mediaConfig.addTrigger( TimerId.timer_0.toString() );

				} break;
			}
		}

		return ok;
	}

	/**
	 * Reloads the node's configs into the form on every resume, which discards unsaved edits. The
	 * deleted check comes after, so the form is filled before the NodeException is thrown.
	 */
	@Override
	protected void handleResume()
	{
		Node node = GalnoNoApplication.getNode(nodeId);
		applyNodeConfig(node);

		if ( node.isDeleted() )
		{
			// The exception carries the action and the node's status name as details for whatever
			// handles it above this fragment.
			NodeException ne = new NodeException( ErrorCode.NODE_NO_LONGER_IN_NETWORK );
			ne.putDetail( "ACTION", "update view" );
			ne.putDetail( "NAME", node.getStatus().getName() );
			throw ne;
		}
	}

	/**
	 * nodeId must be read before setupSpinners, because the spinner arrays depend on the node's
	 * name.
	 */
	@Override
	protected void handleActivityCreated( Bundle savedInstanceState )
	{
		nodeId = getArguments().getString( "nodeId", null );
		setupSpinners();
	}

	/**
	 * The layout is inflated without attaching it to the container. The other methods reach it
	 * later through getView, which is null until this has run.
	 */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		return inflater.inflate( R.layout.fragment_node_stream_config, container, false );
	}
}
