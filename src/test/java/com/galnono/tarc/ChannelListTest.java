/*
 * Uses NetworkStatusTest's start, open and expect helpers. start gives the logged-in main screen,
 * open takes a view ID and a fragment tag and returns a screen, and expect compares an expected
 * text with a supplier's text within a time limit. The test reads the selected node's voice
 * channel, opens the list, then follows the talker on that channel appearing and leaving.
 */
package com.galnono.tarc;

import static com.galnono.tarc.NetworkStatusTest.expect;
import static com.galnono.tarc.NetworkStatusTest.open;
import static com.galnono.tarc.NetworkStatusTest.start;

import android.view.View;
import android.widget.ListView;

import com.galnono.tarc.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The voice channel list, opened by a long-press on the dashboard's channels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class ChannelListTest {
  @After
  public void closeSession() throws Exception {
    Radio.endSessions();
  }

  /** The rows a user reads: channel number and who talks on it. */
  static String rows(int channel, String talker) {
    // Treats channel as a zero-based row index and shows rows numbered from 1. For channel 0, row
    // 1 shows the talker, row 3 shows Viewer South ((0 + 2) % 8 = 2), and the rest show Available.
    // The +2 wraps past row 8.
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < 8; i++) {
      String who = i == channel ? talker : i == (channel + 2) % 8 ? "Viewer South" : "Available";
      text.append(i + 1).append('\n').append(who).append('\n');
    }
    return text.toString();
  }

  @Test
  public void listsTheChannelsWithTheirTalkersAndFollowsThem() throws Exception {
    MainActivity main = start();
    // The radio's talkers: Viewer South two channels above ours, Camera North on ours every other 10 s.
    int channel = Integer.parseInt(GalnoNoApplication.getSelectedNode().getStatus().getVoiceChannel());
    View screen = open(main, R.id.llChannels, "TARC-ChannelListFrag");
    ListView list = screen.findViewById(R.id.lvVoiceChannels);
    // Waits up to 25 s for the talker to appear, then up to 15 s for the channel to show Available
    // again.
    expect(rows(channel, "Camera North"), () -> Radio.screenText(list), 25000);
    expect(rows(channel, "Available"), () -> Radio.screenText(list), 15000);
  }
}
