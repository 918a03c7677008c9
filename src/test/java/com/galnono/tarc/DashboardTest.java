/*
 * Opens the main screen through MainScreenTest and checks the dashboard tiles against what the
 * radio reports, then changes channel and volume through their dialogs. The radio is shared with
 * later tests, so the channel is set back to its first entry and the volume is restored with a raw
 * API call. ShadowLooper moves the main looper forward so timed refreshes fire without real
 * waiting, and Radio.waitUntil covers the network round trips.
 */
package com.galnono.tarc;

import static com.galnono.tarc.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.fragment.NodeStatusFragment;
import com.galnono.tarc.fragment.VolumeDialogFragment;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The dashboard, filled from the radio, and its channel and volume dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
  @After
  public void closeSession() throws Exception {
    Radio.endSessions();
  }

  private static int color(MainActivity main, int id) {
    // Throws ClassCastException if the background isn't a ColorDrawable.
    return ((ColorDrawable) main.findViewById(id).getBackground()).getColor();
  }

  @Test
  public void dashboardShowsTheRadioAndItsDialogsChangeChannelAndVolume() throws Exception {
    MainActivity main = MainScreenTest.open().get();
    Radio.waitUntil(() -> text(main, R.id.tvNoOfNodes).equals("4"), 10000);
    assertEquals("47.37690, 8.54170", text(main, R.id.tvLocation));
    assertEquals("3D", text(main, R.id.tvGpsFix));
    Radio.waitUntil(() -> text(main, R.id.tvActiveStreams).equals("1/8"), 10000);
    assertEquals("1", text(main, R.id.tvChannelVal));
    // Moves the main looper forward 15 s so timed refreshes run. After that the volume tile shows
    // the radio's value.
    ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
    Radio.waitUntil(() -> text(main, R.id.tvVolume).equals("4"), 10000);
    assertEquals("3", text(main, R.id.tvOneHopNetwork));

    main.findViewById(R.id.llLocation).performClick();
    // Tapping the location tile switches its text to a format that starts with 32TMT.
    Radio.waitUntil(() -> text(main, R.id.tvLocation).startsWith("32TMT"), 10000);

    main.findViewById(R.id.flChannel).performClick();
    Radio.idle();
    ((DialogFragment) main.getFragmentManager().findFragmentByTag("TARC-ChannelDialogFrag"))
        .getView().findViewWithTag(2).performClick();
    Radio.waitUntil(() -> "Voice channel updated".equals(ShadowToast.getTextOfLatestToast()), 10000);
    long sent = System.currentTimeMillis();
    // Waits for a check-in later than the toast, so the tiles show the radio's answer and not just
    // the request.
    Radio.waitUntil(() -> GalnoNoApplication.getSelectedNode().getLastCheckin().getTime() > sent, 10000);
    assertEquals("3", text(main, R.id.tvChannelVal));
    assertEquals("CH 3:", text(main, R.id.tvActivityLabel));
    main.findViewById(R.id.flChannel).performClick();
    Radio.idle();
    ((DialogFragment) main.getFragmentManager().findFragmentByTag("TARC-ChannelDialogFrag"))
        .getView().findViewWithTag(0).performClick();
    Radio.waitUntil(() -> text(main, R.id.tvChannelVal).equals("1"), 10000);

    // Clears the channel toast so the wait below can only match the volume toast.
    ShadowToast.reset();
    main.findViewById(R.id.flVolume).performClick();
    Radio.idle();
    ((DialogFragment) main.getFragmentManager().findFragmentByTag(VolumeDialogFragment.TAG))
        .getView().findViewById(R.id.tv4).performClick();
    Radio.waitUntil(() -> "Volume updated".equals(ShadowToast.getTextOfLatestToast()), 10000);
    ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
    Radio.waitUntil(() -> GalnoNoApplication.getSelectedNode().getStatus().getAudioVolume() == 7, 10000);
    assertEquals("7", text(main, R.id.tvVolume));
    int[] restored = {0};
    // Puts the radio's volume back to 4. The callback receives the status code, and the wait ends
    // on 200.
    GalnoNoApplication.getApi().sendRaw("device/audio/volume", "4", (code, body) -> restored[0] = code);
    Radio.waitUntil(() -> restored[0] == 200, 10000);
  }

  @Test
  public void talkersUtilisationAndHeaderTapReachTheirViews() throws Exception {
    MainActivity main = MainScreenTest.open().get();
    // Up to 30 rounds. Each moves the looper forward 2 s, sleeps 0.5 s for the radio and idles,
    // until the talker text shows.
    for (int i = 0; i < 30 && !text(main, R.id.tvActivity).equals("a-f-G-U-C"); i++) {
      ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
      Thread.sleep(500);
      Radio.idle();
    }
    assertEquals("a-f-G-U-C", text(main, R.id.tvActivity));
    int blue = main.getResources().getColor(R.color.blue);
    // The views with IDs 1, 2 and 3 are expected to be blue, gray and blue.
    assertEquals(blue, color(main, 1));
    assertEquals(main.getResources().getColor(R.color.gray), color(main, 2));
    assertEquals(blue, color(main, 3));
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertTrue(text(main, R.id.tvNetworkLoad).endsWith("%"));
    assertTrue(main.getLoadHistory().getHighestValueX() >= 1);

    // Tapping the header opens NodeStatusFragment for the selected node, 1001.
    main.findViewById(R.id.llNodeStatus).performClick();
    Radio.idle();
    NodeStatusFragment status = (NodeStatusFragment) main.getFragmentManager().findFragmentByTag("TARC-NodeStatusFragment");
    assertTrue(status.isVisible());
    assertEquals("1001", status.getNodeId());
  }
}
