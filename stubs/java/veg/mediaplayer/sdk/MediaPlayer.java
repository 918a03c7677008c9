// Stand-in for the video renderer SDK's player view (the SDK is not served). It renders nothing:
// Open reports connect and play through the callback, Close reports close, recording keeps its
// folder and prefix and reports start and stop, RecordGetFileName gives the file it would write.
package veg.mediaplayer.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.nio.ByteBuffer;

public class MediaPlayer extends View {
	public interface MediaPlayerCallback {
		int Status(int code);
		int OnReceiveData(ByteBuffer buffer, int size, long pts);
	}

	public enum PlayerNotifyCodes {
		CP_CONNECT_STARTING(1), CP_CONNECT_SUCCESSFUL(2), CP_CONNECT_FAILED(3), CP_INTERRUPTED(4),
		CP_ERROR_DISCONNECTED(5), CP_STOPPED(6), CP_RECORD_STARTED(7), CP_RECORD_STOPPED(8),
		CP_RECORD_CLOSED(9), PLP_BUILD_FAILED(10), PLP_PLAY_SUCCESSFUL(11), PLP_PLAY_FAILED(12),
		PLP_CLOSE_STARTING(13), PLP_CLOSE_SUCCESSFUL(14), PLP_CLOSE_FAILED(15), PLP_ERROR(16),
		VDP_STOPPED(17), VRP_STOPPED(18), ADP_STOPPED(19), ARP_STOPPED(20);

		final int value;

		PlayerNotifyCodes(int value) { this.value = value; }

		public static PlayerNotifyCodes forValue(int value) {
			for (PlayerNotifyCodes code : values()) {
				if (code.value == value) {
					return code;
				}
			}
			return null;
		}
	}

	public enum PlayerRecordFlags {
		PP_RECORD_AUTO_START(1), PP_RECORD_SPLIT_BY_TIME(2);

		final int value;

		PlayerRecordFlags(int value) { this.value = value; }

		public static int forType(PlayerRecordFlags flag) { return flag.value; }
	}

	private MediaPlayerCallback callback;
	private String recordPath = "", recordPrefix = "", recordFile = "";
	private boolean recording;

	public MediaPlayer(Context context) { super(context); }

	public MediaPlayer(Context context, AttributeSet attrs) { super(context, attrs); }

	private void report(PlayerNotifyCodes code) {
		if (callback != null) {
			callback.Status(code.value);
		}
	}

	/**
	 * Any non-empty URL is reported as connected and playing, with no stream opened and nothing
	 * drawn, unlike the SDK's player, which connects to the source and decodes it.
	 */
	public int Open(MediaPlayerConfig config, MediaPlayerCallback callback) {
		this.callback = callback;
		report(PlayerNotifyCodes.CP_CONNECT_STARTING);
		if (config.connectionUrl == null || config.connectionUrl.isEmpty()) {
			report(PlayerNotifyCodes.CP_CONNECT_FAILED);
			return -1;
		}
		report(PlayerNotifyCodes.CP_CONNECT_SUCCESSFUL);
		report(PlayerNotifyCodes.PLP_PLAY_SUCCESSFUL);
		return 0;
	}

	public void Close() {
		if (recording) {
			RecordStop();
		}
		report(PlayerNotifyCodes.PLP_CLOSE_STARTING);
		report(PlayerNotifyCodes.PLP_CLOSE_SUCCESSFUL);
	}

	public void RecordSetup(String path, int flags, int splitTime, int splitSize, String prefix) {
		recordPath = path;
		recordPrefix = prefix;
	}

	public void RecordStart() {
		// Only the file name is made here, and nothing is ever written; the SDK's player records
		// the stream into that file.
		recordFile = new File(recordPath, recordPrefix + System.currentTimeMillis() + ".mp4").getPath();
		recording = true;
		report(PlayerNotifyCodes.CP_RECORD_STARTED);
	}

	public void RecordStop() {
		recording = false;
		report(PlayerNotifyCodes.CP_RECORD_STOPPED);
		report(PlayerNotifyCodes.CP_RECORD_CLOSED);
	}

	public String RecordGetFileName(int index) {
		return recordFile;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}
}
