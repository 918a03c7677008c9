/*
 * Runs the login screen under Robolectric after Radio.prepareApp. The theme test checks that the
 * menu only stores the choice, 1 for light, and that the next login screen built uses it. It ends
 * by choosing dark, so later screens start dark again. The licence test checks that without the
 * licence package the screen keeps its radio login controls.
 */
package com.galnono.tarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.galnono.tarc.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.ModuleLicenseChecker;

/** The login screen's theme menu, and module login held at its licence check. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
  @Before
  public void bindService() throws Exception {
    Radio.prepareApp();
  }

  @Test
  public void themeMenuIsStoredAndAppliedOnTheNextStart() {
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    // The default theme is dark.
    assertFalse(isLight(login));
    shadowOf(login).clickMenuItem(R.id.mnu_light);
    assertEquals("The new theme applies the next time the app starts", ShadowToast.getTextOfLatestToast());
    assertEquals(1, login.getSharedPreferences("GalnoNo.TARC", Context.MODE_PRIVATE).getInt("DEFAULT_THEME", 0));
    // The screen already open keeps its theme; only the next one changes.
    assertFalse(isLight(login));
    LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
    assertTrue(isLight(next));
    shadowOf(next).clickMenuItem(R.id.mnu_dark);
    assertFalse(isLight(Robolectric.buildActivity(LoginActivity.class).setup().get()));
  }

  /** Without the licence key package the login screen stays the radio login: no module discovery. */
  @Test
  public void moduleLoginStopsAtTheLicenceCheck() {
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    assertFalse(ModuleLicenseChecker.checkModuleInstalled(login));
    assertEquals(View.VISIBLE, login.findViewById(R.id.btnScanRadio).getVisibility());
    assertTrue(login.findViewById(R.id.tvLoginIpAddress).isEnabled());
    assertEquals(login.getString(R.string.wifi_connection_none),
        ((TextView) login.findViewById(R.id.tvUsingNetwork)).getText().toString());
    assertEquals(View.GONE, login.findViewById(R.id.llProgress).getVisibility());
  }

  /**
   * Resolves isLightTheme from the current theme, where nonzero means light.
   */
  private static boolean isLight(Activity activity) {
    TypedValue value = new TypedValue();
    activity.getTheme().resolveAttribute(android.R.attr.isLightTheme, value, true);
    return value.data != 0;
  }
}
