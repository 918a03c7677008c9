/*
 * Checks the app's fault barrier in two ways. The first test opens node 1003's status, waits until
 * it has loaded, removes the node through Radio, then pauses and resumes the screen; the error
 * must end as a toast while the activity and fragment keep running. The finally block adds the
 * node back, so later tests again see four nodes. The second test checks that an activity installs
 * itself as the uncaught-exception handler and gives back the previous one.
 */
package com.galnono.tarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.activity.NumericKeyboardActivity;
import com.galnono.tarc.fragment.NodeStatusFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A NodeException thrown from a fragment hook is logged and shown, and the app runs on. */
@RunWith(RobolectricTestRunner.class)
public class FaultBarrierTest {
  @After
  public void closeSession() throws Exception {
    Radio.endSessions();
  }

  @Test
  public void nodeLeavingWhileItsStatusIsOpenIsReportedOnResumeWithoutACrash() throws Exception {
    ActivityController<MainActivity> screen = MainScreenTest.open();
    MainActivity main = screen.get();
    main.findViewById(R.id.llNoOfNodes).performLongClick();
    Radio.waitUntil(() -> main.findViewById(R.id.lvNetworkNodes) != null
        && ((ListView) main.findViewById(R.id.lvNetworkNodes)).getCount() == 4, 10000);
    ListView list = main.findViewById(R.id.lvNetworkNodes);
    // Builds each row from the adapter and reads its node_id tag to find node 1003's position,
    // then clicks that position.
    for (int i = 0; i < list.getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      if ("1003".equals(row.getTag(R.string.node_id))) {
        list.performItemClick(row, i, list.getItemIdAtPosition(i));
      }
    }
    Radio.idle();
    NodeStatusFragment status = (NodeStatusFragment) main.getFragmentManager().findFragmentByTag("TARC-NodeStatusFragment");
    assertEquals("1003", status.getNodeId());
    Radio.waitUntil(() -> MainScreenTest.text(main, R.id.tvModel).equals("TW-550-01"), 10000);
    // Both waits make sure the status fragment has loaded before the node is removed.
    Radio.waitUntil(() -> GalnoNoApplication.getNode("1003").getMediaConfig() != null, 10000);
    try {
      Radio.send("remove 1003");
      Radio.waitUntil(() -> GalnoNoApplication.getNode("1003").isDeleted(), 10000);
      // Resuming reruns the fragment's hooks, which now meet a deleted node.
      screen.pause().resume();
      assertEquals("Unable to update view. Node Sensor East is no longer in the network. "
          + "Navigate back to node list to continue.", ShadowToast.getTextOfLatestToast());
      assertFalse(main.isFinishing());
      assertTrue(status.isResumed());
    } finally {
      Radio.send("add 1003");
    }
  }

  /** A screen takes the uncaught-fault handler at create and gives back the one it found at destroy. */
  @Test
  public void destroyedScreenGivesBackTheFaultHandler() {
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    ActivityController<NumericKeyboardActivity> keypad = Robolectric.buildActivity(NumericKeyboardActivity.class).setup();
    assertSame(keypad.get(), Thread.getDefaultUncaughtExceptionHandler());
    keypad.pause().stop().destroy();
    assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
  }
}
