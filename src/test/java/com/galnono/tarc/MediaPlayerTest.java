/*
 * Robolectric tests of the media player fragment, opened as a user would: a long press on the
 * dashboard's active streams, then the node's stream icon. openPlayer returns the fragment found
 * by its tag, so tests can feed it player status codes directly. The tests cover playing and
 * recording with folder and prefix preferences, stream start and stop events, button states driven
 * by player codes, the SD-card error, and the hidden pan, tilt and zoom controls.
 */
package com.galnono.tarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.fragment.MediaPlayFragment;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import veg.mediaplayer.sdk.MediaPlayer.PlayerNotifyCodes;

/** The media player opened from a stream icon of the network list. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
  @After
  public void closeSession() throws Exception {
    Radio.endSessions();
  }

  private MainActivity main;

  @Test
  public void playsTheStreamRecordsItAndStopsItOnTheNode() throws Exception {
    main = Radio.login();
    // With these preferences, the started toast's file path must begin with the public Movies
    // directory, then Patrol, then north_.
    PreferenceManager.getDefaultSharedPreferences(main).edit()
        .putString("RECORD_FOLDER", "Patrol").putString("RECORD_PREFIX", "north_").commit();
    openPlayer("1002");
    assertEquals("rtsp://" + Radio.IP + "/media/1002/video_id0", text(R.id.edit_media_stream_address));
    assertTrue(ShadowToast.showedToast(main.getString(R.string.media_play_connecting)));
    assertTrue(ShadowToast.showedToast(main.getString(R.string.media_play_connected)));
    assertEquals(main.getString(R.string.media_play_disconnect), text(R.id.btnConnectMediaStream));

    click(R.id.btnRecordMediaStream);
    assertEquals(main.getString(R.string.media_play_stop_record), text(R.id.btnRecordMediaStream));
    assertEquals(View.VISIBLE, main.findViewById(R.id.ivRecordLED).getVisibility());
    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Patrol");
    String started = ShadowToast.getTextOfLatestToast();
    assertTrue(started, started.startsWith("Record started. File=" + folder + "/north_"));
    click(R.id.btnRecordMediaStream);
    // The stopped toast must be formatted with the same path, cut from the started toast.
    assertTrue(ShadowToast.showedToast(String.format(main.getString(R.string.media_record_stopped_fmt),
        started.substring("Record started. File=".length()))));
    assertEquals(main.getString(R.string.media_play_record), text(R.id.btnRecordMediaStream));

    Radio.waitUntil(() -> text(R.id.tvStreamDetails).startsWith("SN-57, Camera North\r\nLocation: 47.38"), 10000);
    ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
    Radio.waitUntil(() -> Radio.screenText(main.findViewById(R.id.navList)).contains("Camera North (video_id0)"), 10000);

    try {
      // Stopping the stream from the player must remove video_id0 from node 1002's media map. The
      // finally block always sends "stream 1002 on".
      click(R.id.btnStopStream);
      Radio.waitUntil(() -> text(R.id.tvStreamDetails).equals("Stream stopped, SN-57, Camera North"), 10000);
      assertFalse(GalnoNoApplication.getNode("1002").getMediaMap().containsKey("video_id0"));
    } finally {
      Radio.send("stream 1002 on");
    }
  }

  @Test
  public void showsStartAndStopEventsOfItsOwnStreamOnly() throws Exception {
    main = Radio.login();
    openPlayer("1002");
    Radio.waitUntil(() -> text(R.id.tvStreamDetails).startsWith("SN-57, Camera North"), 10000);
    try {
      // Another node's stream starts and stops. The 300 ms sleep and the idle give late updates
      // time to arrive, yet the details must still describe node 1002's stream.
      Radio.send("stream 1003 on");
      Radio.waitUntil(() -> GalnoNoApplication.getNode("1003").getMediaMap().containsKey("audio_video_id0"), 10000);
      Radio.send("stream 1003 off");
      Radio.waitUntil(() -> GalnoNoApplication.getNode("1003").getMediaMap().isEmpty(), 10000);
      Thread.sleep(300);
      Radio.idle();
      assertTrue(text(R.id.tvStreamDetails), text(R.id.tvStreamDetails).startsWith("SN-57, Camera North"));
      Radio.send("stream 1002 off");
      Radio.waitUntil(() -> text(R.id.tvStreamDetails).equals("Stream stopped, SN-57, Camera North"), 10000);
    } finally {
      Radio.send("stream 1002 on");
      Radio.send("stream 1003 off");
    }
  }

  @Test
  public void playerCodesSetTheButtonsAndConnectReopensTheStream() throws Exception {
    main = Radio.login();
    MediaPlayFragment player = openPlayer("1002");
    assertTrue(main.findViewById(R.id.btnRecordMediaStream).isEnabled());

    // The connect-failed code must show its toast and disable recording. Connecting again must
    // re-enable it.
    player.Status(code(PlayerNotifyCodes.CP_CONNECT_FAILED));
    Radio.idle();
    assertEquals(main.getString(R.string.media_play_connection_failed), ShadowToast.getTextOfLatestToast());
    assertFalse(main.findViewById(R.id.btnRecordMediaStream).isEnabled());

    ShadowToast.reset();
    click(R.id.btnConnectMediaStream);
    assertTrue(ShadowToast.showedToast(main.getString(R.string.media_play_connecting)));
    assertTrue(ShadowToast.showedToast(main.getString(R.string.media_play_connected)));
    assertTrue(main.findViewById(R.id.btnRecordMediaStream).isEnabled());

    // Settings over the player and Back (the platform pops the back stack): its view is made
    // again and still hears the player
    click(R.id.ivSettings);
    main.getFragmentManager().popBackStackImmediate();
    Radio.idle();
    ShadowToast.reset();
    player.Status(code(PlayerNotifyCodes.CP_CONNECT_FAILED));
    Radio.idle();
    assertTrue(ShadowToast.showedToast(main.getString(R.string.media_play_connection_failed)));
  }

  @Test
  public void recordingToAMissingSdCardShowsTheErrorAndDoesNotRecord() throws Exception {
    main = Radio.login();
    // With recording to SD card on, recording must show the not-found dialog, keep the Record
    // label and leave the LED invisible.
    PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("RECORD_TO_SD_CARD", true).commit();
    openPlayer("1002");
    click(R.id.btnRecordMediaStream);
    String dialog = Radio.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    assertTrue(dialog, dialog.contains(main.getString(R.string.media_play_sdcard_not_found)));
    assertEquals(main.getString(R.string.media_play_record), text(R.id.btnRecordMediaStream));
    assertEquals(View.INVISIBLE, main.findViewById(R.id.ivRecordLED).getVisibility());
  }

  @Test
  public void panTiltZoomStaysHiddenWithoutTheLicence() throws Exception {
    main = Radio.login();
    openPlayer("1002");
    // The node's stats report getPTZId() as true, yet the pan, tilt, zoom and home controls must
    // stay gone when the controls are shown.
    assertTrue(GalnoNoApplication.getNode("1002").getStatus().getStats().getPTZId());
    click(R.id.ibShowControls);
    assertEquals(View.VISIBLE, main.findViewById(R.id.llStreamControls).getVisibility());
    for (int id : new int[] {R.id.rlPan, R.id.rlTilt, R.id.rlZoom, R.id.ibPanTiltHome}) {
      assertEquals(View.GONE, main.findViewById(id).getVisibility());
    }
  }

  /** Dashboard active streams (long press), then the node's stream icon, as a user opens the player. */
  private MediaPlayFragment openPlayer(String nodeId) throws Exception {
    // The player is opened only once the node is known and lists video_id0 among its streams.
    Radio.waitUntil(() -> GalnoNoApplication.hasNode(nodeId)
        && GalnoNoApplication.getNode(nodeId).getMediaMap().containsKey("video_id0"), 20000);
    main.findViewById(R.id.llActiveStreams).performLongClick();
    View[] icon = new View[1];
    Radio.waitUntil(() -> (icon[0] = streamIcon(nodeId)) != null, 20000);
    icon[0].performClick();
    Radio.waitUntil(() -> main.findViewById(R.id.vegPlayerView) != null, 5000);
    Radio.idle();
    // Returns the fragment registered under MediaPlayFragment.TAG.
    return (MediaPlayFragment) main.getFragmentManager().findFragmentByTag(MediaPlayFragment.TAG);
  }

  private View streamIcon(String nodeId) {
    ListView list = main.findViewById(R.id.lvNetworkNodes);
    for (int i = 0; list != null && i < list.getChildCount(); i++) {
      View icon = list.getChildAt(i).findViewById(R.id.ivVideoStream);
      // A row counts only if its stream icon has a click listener. Rows for the node whose icon is
      // not clickable are skipped.
      if (nodeId.equals(list.getChildAt(i).getTag(R.string.node_id)) && icon.hasOnClickListeners()) {
        return icon;
      }
    }
    return null;
  }

  private void click(int id) {
    main.findViewById(id).performClick();
    Radio.idle();
  }

  private String text(int id) {
    return ((TextView) main.findViewById(id)).getText().toString();
  }

  /**
   * Counts up from 1 until forValue returns the wanted enum constant, and returns that int. A
   * constant that no positive value maps to would keep the loop running.
   */
  private static int code(PlayerNotifyCodes wanted) {
    int value = 0;
    while (PlayerNotifyCodes.forValue(++value) != wanted) {
    }
    return value;
  }
}
