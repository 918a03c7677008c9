/*
 * Checks that push-to-talk stays inert without the licence. The test finds the intent with which
 * login started TwtModuleService, builds the service from that intent, and checks that it answers
 * START_NOT_STICKY and binds with no service behind its binder. It then presses the node status
 * area and expects only the pressed background colour.
 */
package com.galnono.tarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.service.TwtModuleService;
import com.galnono.tarc.service.TwtServiceBinder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push-to-talk (licensed) runs up to the licence check, which holds without the key package. */
@RunWith(RobolectricTestRunner.class)
public class PushToTalkTest {
  @After
  public void closeSession() throws Exception {
    Radio.endSessions();
  }

  @Test
  public void withoutTheLicenceNothingIsTransmitted() throws Exception {
    MainActivity main = Radio.login();
    Application app = RuntimeEnvironment.getApplication();
    Intent started;
    // Started-service intents are consumed in order, so other started services are skipped until
    // the TwtModuleService one; if it never appears, started turns null and the loop fails.
    do {
      started = shadowOf(app).getNextStartedService();
    } while (!started.getComponent().getClassName().equals(TwtModuleService.class.getName()));
    TwtModuleService module = Robolectric.buildService(TwtModuleService.class, started).create().get();
    assertEquals(Service.START_NOT_STICKY, module.onStartCommand(started, 0, 1));
    assertNull(((TwtServiceBinder) module.onBind(started)).getService());

    View nodeStatus = main.findViewById(R.id.llNodeStatus);
    // A bare ACTION_DOWN at (1, 1) with no ACTION_UP, so only the press feedback is expected.
    nodeStatus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    Radio.idle();
    // The background takes the darken_50 colour while pressed.
    assertEquals(main.getResources().getColor(R.color.darken_50), ((ColorDrawable) nodeStatus.getBackground()).getColor());
  }
}
