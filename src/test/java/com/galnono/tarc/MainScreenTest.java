/*
 * Robolectric tests of the main screen's header and session behaviour. The open() helper logs in
 * through the login screen and keeps the main screen's ActivityController, so that tests can pause
 * and resume it. text() reads a TextView from either an activity or a dialog. The tests cover
 * header values, the log-out dialog, the reconnect banner, the half-hour shutdown alarm set on
 * pause, the dialog shown without a session, and the theme menu.
 */
package com.galnono.tarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.tarc.activity.LoginActivity;
import com.galnono.tarc.activity.MainActivity;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main screen's header and its session (banner, reconnect, dialogs, shutdown alarm, theme). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
  /** Logs in as Radio.login() does, but keeps the main screen's controller for pause and resume. */
  static ActivityController<MainActivity> open() throws Exception {
    Radio.start();
    Radio.prepareApp();
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    Radio.typeAndLogin(login, Radio.IP, Radio.PASSWORD);
    // The one-element array lets the lambda store the intent it found, because a lambda may only
    // capture effectively final locals.
    Intent[] next = new Intent[1];
    Radio.waitUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null, 20000);
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
    // The controller is returned only after four active nodes are known, so the tests start with a
    // filled node list.
    Radio.waitUntil(() -> GalnoNoApplication.getActiveNodes().size() == 4, 20000);
    return main;
  }

  /** Ends the test's radio link as Android does when the service's last client leaves. */
  @After
  public void closeSession() throws Exception {
    Radio.endSessions();
  }

  /**
   * root must be a Dialog or an Activity, and the view must be a TextView. Anything else throws
   * ClassCastException.
   */
  static String text(Object root, int id) {
    View view = root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((android.app.Activity) root).findViewById(id);
    return ((TextView) view).getText().toString();
  }

  @Test
  public void headerShowsTheLocalNodeAndBackAsksToLogOut() throws Exception {
    MainActivity main = Radio.login();
    // The alias is filled in later, so the test waits until it is non-empty before comparing the
    // header fields.
    Radio.waitUntil(() -> text(main, R.id.tvAlias).length() > 0, 20000);
    assertEquals("Command Post", text(main, R.id.tvAlias));
    assertEquals("41", text(main, R.id.tvSerial));
    assertEquals("CMD", text(main, R.id.tvNetworkStatus));
    assertEquals("86%", text(main, R.id.tvBattery));
    assertEquals(R.drawable.circle_status_green,
        shadowOf(((ImageView) main.findViewById(R.id.ivConnectivity)).getDrawable()).getCreatedFromResId());
    assertEquals(View.GONE, main.findViewById(R.id.llDisconnected).getVisibility());

    // Back is pressed twice. Cancel must leave the screen running, and OK on the second dialog
    // must finish it.
    main.onBackPressed();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("Log out?", text(dialog, R.id.tvTitle));
    dialog.findViewById(R.id.btnCancel).performClick();
    assertFalse(main.isFinishing());
    main.onBackPressed();
    ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
    assertTrue(main.isFinishing());
  }

  @Test
  public void lostLinkShowsTheBannerCountsFiveAttemptsAndReconnects() throws Exception {
    MainActivity main = open().get();
    View banner = main.findViewById(R.id.llDisconnected);
    // "refuse" is sent before "drop", so every reconnect attempt fails. The finally block always
    // sends "accept".
    Radio.send("refuse");
    try {
      Radio.send("drop");
      Radio.waitUntil(() -> banner.getVisibility() == View.VISIBLE, 10000);
      // The loop starts at attempt 2. Each 6 s of main-looper time must move the banner on by one
      // attempt, ending at "5 of 5". A further 6 s after the fifth attempt gives the tap prompt.
      for (int attempt = 2; attempt <= 5; attempt++) {
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals("Disconnected from radio. Reconnect attempt " + attempt + " of 5", text(main, R.id.tvDisconnected));
      }
      ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
      assertEquals("Disconnected. Tap to try again.", text(main, R.id.tvDisconnected));
      // A tap restarts reconnecting. The test then waits about 2 s of wall-clock time, still
      // refused, before accepting again.
      banner.performClick();
      assertEquals("Connection lost. Trying to reconnect…", text(main, R.id.tvDisconnected));
      long refused = System.currentTimeMillis() + 2000;
      Radio.waitUntil(() -> System.currentTimeMillis() > refused, 5000);
    } finally {
      Radio.send("accept");
    }
    // A second drop, this time with connections accepted, must still reach the tap prompt. Tapping
    // it must then hide the banner.
    Radio.send("drop");
    Radio.waitUntil(() -> text(main, R.id.tvDisconnected).equals("Disconnected. Tap to try again."), 10000);
    banner.performClick();
    Radio.waitUntil(() -> banner.getVisibility() == View.GONE, 10000);
  }

  @Test
  public void pauseArmsTheHalfHourShutdownAndResumeDisarmsIt() throws Exception {
    ActivityController<MainActivity> screen = open();
    MainActivity main = screen.get();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
    long before = System.currentTimeMillis();
    screen.pause();
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
    // The trigger time is measured from before the pause, and toMinutes truncates. For example, 30
    // min plus a few milliseconds still reads 30.
    assertEquals(30, Duration.ofMillis(alarm.getTriggerAtMs() - before).toMinutes());
    screen.resume();
    // Resuming must cancel the alarm, so none is left scheduled.
    assertNull(alarms.getNextScheduledAlarm());
    screen.pause();
    // Firing the second alarm's PendingIntent, then letting the looper run, must finish the main
    // screen.
    alarms.getNextScheduledAlarm().operation.send();
    Radio.idle();
    assertTrue(main.isFinishing());
  }

  @Test
  public void mainScreenWithoutASessionShowsTheEndSessionDialog() throws Exception {
    // Sessions are ended and application state is reset, so this MainActivity, built with no
    // intent, starts without a session.
    Radio.endSessions();
    GalnoNoApplication.reset();
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("Session ended", text(dialog, R.id.tvTitle));
    dialog.findViewById(R.id.btnOk).performClick();
    assertTrue(screen.get().isFinishing());
    // The finished screen is taken through pause, stop and destroy.
    screen.pause().stop().destroy();
  }

  @Test
  public void lightThemeChosenInTheMenuShowsOnTheNextMainScreen() throws Exception {
    MainActivity main = open().get();
    // The dark theme's window background is 0xff303030. After the light menu item, a new
    // MainActivity built with the same intent must show 0xfffafafa.
    assertEquals(0xff303030, ((ColorDrawable) main.getWindow().getDecorView().getBackground()).getColor());
    shadowOf(main).clickMenuItem(R.id.mnu_light);
    MainActivity next = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
    assertEquals(0xfffafafa, ((ColorDrawable) next.getWindow().getDecorView().getBackground()).getColor());
  }
}
