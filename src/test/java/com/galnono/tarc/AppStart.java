/*
 * Starts Radio and the app, then prints the text of the login and main screens for a reader to
 * check; it asserts nothing. The launch intent comes from the package manager, so the manifest's
 * launcher entry is what gets used. LoginActivity is built with that intent and logged in through
 * Radio.enter.
 */
package com.galnono.tarc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galnono.tarc.activity.LoginActivity;
import com.galnono.tarc.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): the stand-in radio, then the app under Robolectric from its manifest
 * (GalnoNoApplication, then the launcher activity), logged in to 127.0.0.1; prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() throws Exception {
    Radio.start();
    Radio.prepareApp();
    Context app = RuntimeEnvironment.getApplication();
    // The short class name printed below shows which activity the manifest names as launcher.
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    System.out.println("== " + app.getClass().getSimpleName() + " started " + launcher.getComponent().getShortClassName());
    System.out.println("== Login screen\n" + Radio.screenText(login.getWindow().getDecorView()));
    MainActivity main = Radio.enter(login);
    // Waits up to 20 s for four active nodes, so the main screen is printed with the whole network
    // in it.
    Radio.waitUntil(() -> GalnoNoApplication.getActiveNodes().size() >= 4, 20000);
    System.out.println("== Main screen\n" + Radio.screenText(main.getWindow().getDecorView()));
  }
}
