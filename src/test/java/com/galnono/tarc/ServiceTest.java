/*
 * Checks against the radio process that GalnoNoService follows the radio's commands. The first
 * test removes and re-adds a node, switches a sensor stream on and off, sends a rekey petition
 * that comes back as a notice, then waits for a silenced node to drop out while a congestion
 * notice is posted once, kept, and cancelled by its alarm. The second test checks that a failed
 * login followed by a successful one leaves one loop adding load samples. The radio process
 * outlives each test, so the first test restores its state in finally.
 */
package com.galnono.tarc;

import static com.galnono.tarc.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galnono.tarc.activity.LoginActivity;
import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.model.Node;
import com.galnono.tarc.service.GalnoNoService;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import unnamed.KeyPetitionModel;

/** The background service keeps the node registry, streams, notices and congestion load. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
  @After
  public void closeSession() throws Exception {
    Radio.endSessions();
  }

  @Test
  public void serviceFollowsTheRadioAndThrottlesTheCongestionNotice() throws Exception {
    // Taken before login, since the drop of the silenced node is timed from the later of this and
    // the silence.
    long created = System.currentTimeMillis();
    MainActivity main = MainScreenTest.open().get();
    GalnoNoService service = ((GalnoNoApplication) main.getApplication()).getGalnoNoService();
    ShadowNotificationManager notices = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
    try {
      // Node 1004 goes silent and the network reports congestion; each command is one line on the
      // radio's stdin.
      Radio.send("silence 1004");
      Radio.send("congest");
      long silenced = System.currentTimeMillis();
      Radio.send("remove 1003");
      // Removing 1003 lowers the count from 4 to 3, yet getNode still returns it, marked deleted
      // rather than dropped.
      Radio.waitUntil(() -> text(main, R.id.tvNoOfNodes).equals("3"), 10000);
      assertTrue(GalnoNoApplication.getNode("1003").isDeleted());
      Radio.send("add 1003");
      Radio.waitUntil(() -> text(main, R.id.tvNoOfNodes).equals("4"), 10000);
      // After 1003 returns, the selected node's cache holds three entries.
      assertEquals(3, GalnoNoApplication.getSelectedNode().getCache().getMap().size());

      // The same Node object is read before and after, so its media map shows the stream starting
      // and ending.
      Node sensor = GalnoNoApplication.getNode("1003");
      Radio.send("stream 1003 on");
      // The stream adds one media entry and lifts the active count to 2 of 8.
      Radio.waitUntil(() -> sensor.getMediaMap().size() == 1 && text(main, R.id.tvActiveStreams).equals("2/8"), 10000);
      Radio.send("stream 1003 off");
      Radio.waitUntil(() -> sensor.getMediaMap().isEmpty(), 10000);

      // The petition goes out through the service and comes back as the notification with id
      // 129210.
      service.sendKeyPetition(new KeyPetitionModel("1003"));
      Radio.waitUntil(() -> notices.getNotification(129210) != null, 10000);
      assertEquals("A node on the network has requested to be rekeyed.",
          shadowOf(notices.getNotification(129210)).getContentText());

      // Waits in real time until 31 s have passed since the later of login start and silence, then
      // advances the looper clock 20 s so delayed checks run.
      Radio.waitUntil(() -> System.currentTimeMillis() > Math.max(silenced, created) + 31000, 40000);
      ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
      Radio.waitUntil(() -> text(main, R.id.tvNoOfNodes).equals("3"), 10000);
      assertTrue(GalnoNoApplication.getNode("1004").isDeleted());
      // Congestion shows as 100% load and posts the notification with id 129212.
      assertEquals("100%", text(main, R.id.tvNetworkLoad));
      Notification congested = notices.getNotification(129212);
      assertEquals("The MANET network is congested.", shadowOf(congested).getContentText());
      // After more real and looper time, the very same notification object is still posted, so no
      // second congestion notice replaced it.
      Thread.sleep(100);
      ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
      assertSame(congested, notices.getNotification(129212));

      ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
      // The next scheduled alarm is the cancel for that notice, due 60 s after its time, give or
      // take 1 s.
      ShadowAlarmManager.ScheduledAlarm cancel = alarms.getNextScheduledAlarm();
      assertEquals("com.galnono.tarc.CANCEL_NOTIFICATION", shadowOf(cancel.operation).getSavedIntent().getAction());
      assertEquals(60, TimeUnit.MILLISECONDS.toSeconds(cancel.triggerAtTime - congested.when), 1);
      // Fires the cancel intent directly; after idling the notice is gone.
      cancel.operation.send();
      Radio.idle();
      assertNull(notices.getNotification(129212));
    } finally {
      // Undoes the congestion and brings 1004 back even when an assertion fails, because the radio
      // process serves later tests.
      Radio.send("quiet");
      Radio.send("add 1004");
    }
  }

  @Test
  public void loginRetriedAfterAFailureRunsOneCongestionLoop() throws Exception {
    Radio.start();
    Radio.prepareApp();
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    Radio.typeAndLogin(login, "127.0.0.254", Radio.PASSWORD);
    Radio.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 20000);
    Radio.typeAndLogin(login, Radio.IP, Radio.PASSWORD);
    Intent[] next = new Intent[1];
    Radio.waitUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null, 20000);
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    Radio.waitUntil(() -> GalnoNoApplication.getActiveNodes().size() == 4, 20000);
    // Lets things settle, then measures across one 2 s looper step: the highest x of the load
    // history grows by exactly one, so one loop adds samples; two loops would add more.
    Thread.sleep(500);
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    double samples = main.getLoadHistory().getHighestValueX();
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertEquals(samples + 1, main.getLoadHistory().getHighestValueX(), 0);
  }
}
