/*
 * Robolectric tests of the network load screen, using the start, open and live helpers of
 * NetworkStatusTest. percent() parses a percentage TextView, returning -1 until a value is shown.
 * The checks compare the screen's numbers with the main activity's load history and load series,
 * the order of the per-source usage bars, and, under congestion, full load, a rising average and
 * all four sources.
 */
package com.galnono.tarc;

import static com.galnono.tarc.NetworkStatusTest.live;
import static com.galnono.tarc.NetworkStatusTest.open;
import static com.galnono.tarc.NetworkStatusTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnono.tarc.activity.MainActivity;
import com.jjoe64.graphview.GraphView;

import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The network load screen, opened by a long-press on the dashboard's utilisation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class NetworkLoadTest {
  @After
  public void closeSession() throws Exception {
    Radio.endSessions();
  }

  /**
   * The node names in the order TreeSet.toString prints them. They serve both for contains checks
   * and for exact equality.
   */
  static final String NODES = "[Camera North, Command Post, Sensor East, Viewer South]";

  static int percent(View screen, int id) {
    String text = ((TextView) screen.findViewById(id)).getText().toString();
    // "86%" gives 86. Empty text or any other form gives -1, which the waits treat as not yet
    // shown.
    return text.matches("\\d+%") ? Integer.parseInt(text.substring(0, text.length() - 1)) : -1;
  }

  @Test
  public void showsTheLoadGraphLoadAverageAndUsagePerSource() throws Exception {
    MainActivity main = start();
    View screen = open(main, R.id.llNetworkUtilization, "TARC-NetworkLoadFrgmnt");
    ListView usage = screen.findViewById(R.id.lvNetworkActivity);
    live(() -> percent(screen, R.id.tvNetworkLoad) >= 0 && usage.getChildCount() > 0, 15000);

    GraphView graph = screen.findViewById(R.id.gvNetworkUtilization);
    assertTrue(graph.getSeries().contains(main.getLoadHistory()) && graph.getSeries().contains(main.getLoadSeries()));
    double last = main.getLoadHistory().getHighestValueX();
    // The current load must equal the y value at the history's highest x. The average must equal
    // the load series' highest y.
    assertEquals(percent(screen, R.id.tvNetworkLoad), (int) main.getLoadHistory().getValues(last, last).next().getY());
    assertEquals(percent(screen, R.id.tvAverage), (int) main.getLoadSeries().getHighestValueY());

    // previous starts at 100, so the first bar is at most 100. Each later bar must be no larger
    // than the one above it, and above zero.
    int previous = 100;
    for (int i = 0; i < usage.getChildCount(); i++) {
      View row = usage.getChildAt(i);
      String name = ((TextView) row.findViewById(R.id.tvSourceNode)).getText().toString();
      int bar = ((ProgressBar) row.findViewById(R.id.pbNodeUsage)).getProgress();
      assertTrue(name, NODES.contains(name));
      assertTrue("largest usage first", bar <= previous && bar > 0);
      previous = bar;
    }
  }

  @Test
  public void aCongestedNetworkShowsFullLoadARisingAverageAndEverySource() throws Exception {
    MainActivity main = start();
    View screen = open(main, R.id.llNetworkUtilization, "TARC-NetworkLoadFrgmnt");
    live(() -> percent(screen, R.id.tvAverage) >= 0, 15000);
    int quiet = percent(screen, R.id.tvAverage);
    ListView usage = screen.findViewById(R.id.lvNetworkActivity);
    Set<String> sources = new TreeSet<>();
    try {
      // "congest" must drive the load to 100%, raise the average above the quiet reading and fill
      // four rows. The finally block always sends "quiet".
      Radio.send("congest");
      live(() -> percent(screen, R.id.tvNetworkLoad) == 100 && percent(screen, R.id.tvAverage) > quiet
          && usage.getChildCount() == 4, 20000);
      for (int i = 0; i < usage.getChildCount(); i++) {
        sources.add(((TextView) usage.getChildAt(i).findViewById(R.id.tvSourceNode)).getText().toString());
      }
      // The TreeSet sorts the names, so equality with NODES means every source appears.
      assertEquals(NODES, sources.toString());
    } finally {
      Radio.send("quiet");
    }
  }
}
