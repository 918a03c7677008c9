/*
 * Robolectric tests of logging in to the test radio, driven through the Radio helper. A successful
 * login must give a main screen with node 1001 selected. Each failing login must show the login
 * error dialog, hide the progress view and start no further activity. The @After hook ends the
 * sessions after every test, whether it passed or failed.
 */
package com.galnono.tarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.galnono.tarc.activity.LoginActivity;
import com.galnono.tarc.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
  @After
  public void closeSession() throws Exception {
    Radio.endSessions();
  }

  @Test
  public void logsInToTheRadioAndOpensTheMainScreen() throws Exception {
    MainActivity main = Radio.login();
    assertNotNull(main);
    assertEquals("1001", GalnoNoApplication.getSelectedNodeId());
    // Prints the main screen's text to standard output and asserts nothing about it.
    System.out.println(Radio.screenText(main.getWindow().getDecorView()));
  }

  /** Wrong password, no radio at the address, subscription and node ID refused: no main screen, the login error shows. */
  @Test
  public void failedLoginsShowTheLoginErrorAndFreeTheScreen() throws Exception {
    Radio.start();
    Radio.prepareApp();
    // Each pair is an address and a password: the radio's address with a wrong password, then
    // another loopback address with the right password. Both must end with the same toast,
    // carrying status 0.
    for (String[] attempt : new String[][] {{Radio.IP, "wrong"}, {"127.0.0.254", Radio.PASSWORD}}) {
      failedLogin(attempt[0], attempt[1]);
      Radio.waitUntil(() -> "Could not read the node ID, status 0".equals(ShadowToast.getTextOfLatestToast()), 5000);
    }
    // These commands are reversed in the finally block even when an assertion or a wait throws.
    Radio.send("refuse");
    Radio.send("fault device/id fail");
    try {
      failedLogin(Radio.IP, Radio.PASSWORD);
      // With these commands in force, the same failure reports status 500 instead of 0.
      Radio.waitUntil(() -> "Could not read the node ID, status 500".equals(ShadowToast.getTextOfLatestToast()), 5000);
    } finally {
      Radio.send("accept");
      Radio.send("fault device/id off");
    }
  }

  private static void failedLogin(String ip, String password) throws Exception {
    // Both shadows are cleared first. Otherwise the wait for a dialog would pass at once on the
    // previous loop pass's dialog, and the toast checked could be a stale one.
    ShadowToast.reset();
    ShadowDialog.reset();
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    Radio.typeAndLogin(login, ip, password);
    Radio.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 20000);
    Dialog error = ShadowDialog.getLatestDialog();
    assertEquals("Could not log in to the radio.", ((TextView) error.findViewById(R.id.tvText)).getText());
    // Pending main-thread work runs before checking that the progress view is gone and that no
    // activity was started.
    Radio.idle();
    assertEquals(View.GONE, login.findViewById(R.id.llProgress).getVisibility());
    assertNull(shadowOf(login).getNextStartedActivity());
  }
}
