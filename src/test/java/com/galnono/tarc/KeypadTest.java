/*
 * Drives NumericKeyboardActivity as the login screen opens it. A tap on the IP field starts the
 * keypad for a result, and close() hands that result back so the field shows what was saved.
 * openKeypad stores the request intent that close() needs, so each close() must follow its own
 * openKeypad. type() finds each key by a view tag equal to its character.
 */
package com.galnono.tarc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.galnono.tarc.activity.LoginActivity;
import com.galnono.tarc.activity.NumericKeyboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The numeric keypad the login screen opens from its IP field. */
@RunWith(RobolectricTestRunner.class)
public class KeypadTest {
  /**
   * What the keypad shows when its value is empty.
   */
  private static final String PLACEHOLDER = "___.___.___.___";
  private LoginActivity login;
  private Intent request;

  @Before
  public void openLoginScreen() throws Exception {
    Radio.prepareApp();
    login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    ((TextView) login.findViewById(R.id.tvLoginIpAddress)).setText("127.0.0.99");
  }

  @Test
  public void typedAddressIsSavedIntoTheIpField() {
    Activity keypad = openKeypad();
    assertEquals("127.0.0.99", text(keypad, R.id.tvValue));
    keypad.findViewById(R.id.rlKeyBack).performLongClick();
    type(keypad, Radio.IP);
    assertEquals(Radio.IP, close(keypad, R.id.btnSave));
  }

  @Test
  public void dotRulesShapeTheAddress() {
    Activity keypad = openKeypad();
    // Each pair is keys typed, then value shown. 05 closes the octet after a leading zero, and 192
    // adds a dot after three digits. In 301, 301 would exceed 255, so the 1 starts a new octet.
    // Repeated, leading and fifth dots are dropped. 264 is cut to 26 because the fourth octet
    // can't exceed 255 and no fifth exists.
    String[][] cases = {{"05", "0.5"}, {"192", "192."}, {"301", "30.1"}, {"1..2", "1.2"}, {".7", "7"},
        {"10.1.0.0", "10.1.0.0"}, {"1.2.3.4.", "1.2.3.4"}, {"1.2.3.264", "1.2.3.26"}, {"1.2.3.255", "1.2.3.255"}};
    for (String[] c : cases) {
      keypad.findViewById(R.id.rlKeyBack).performLongClick();
      type(keypad, c[0]);
      assertEquals(c[0], c[1], text(keypad, R.id.tvValue));
    }
  }

  @Test
  public void shortFormsSerialModeBackAndCancel() {
    Activity keypad = openKeypad();
    keypad.findViewById(R.id.rlKeyBack).performLongClick();
    type(keypad, "7");
    // A lone 7 becomes 10.1.0.7.
    assertEquals("10.1.0.7", close(keypad, R.id.btnSave));

    keypad = openKeypad();
    keypad.findViewById(R.id.rlKeyBack).performClick();
    assertEquals("10.1.0.", text(keypad, R.id.tvValue));
    keypad.findViewById(R.id.rlKeyBack).performLongClick();
    assertEquals(PLACEHOLDER, text(keypad, R.id.tvValue));
    // Saving an empty value leaves the field as it was.
    assertEquals("10.1.0.7", close(keypad, R.id.btnSave));

    keypad = openKeypad();
    type(keypad, "5");
    // Cancel discards the typed 5.
    assertEquals("10.1.0.7", close(keypad, R.id.btnCancel));

    keypad = openKeypad();
    keypad.findViewById(R.id.tvSerial).performClick();
    assertEquals("Serial Number", text(keypad, R.id.tvTitle));
    type(keypad, "4.2");
    // Serial mode drops dots and leaves the IP value empty.
    assertEquals("42", text(keypad, R.id.tvSerial));
    assertEquals(PLACEHOLDER, text(keypad, R.id.tvValue));
    keypad.findViewById(R.id.btnSave).performClick();
    // The serial is returned as typed in the result extra.
    assertEquals("42", shadowOf(keypad).getResultIntent().getStringExtra(NumericKeyboardActivity.resultExtra));

    keypad = openKeypad();
    keypad.findViewById(R.id.tvSerial).performClick();
    type(keypad, "300");
    // Serial 300 maps onto the last two octets: 300 = 1 × 256 + 44, giving 10.1.1.44.
    assertEquals("10.1.1.44", close(keypad, R.id.btnSave));
  }

  /** Taps the IP field and opens the keypad it asks for. */
  private Activity openKeypad() {
    login.findViewById(R.id.tvLoginIpAddress).performClick();
    request = shadowOf(login).getNextStartedActivityForResult().intent;
    return Robolectric.buildActivity(NumericKeyboardActivity.class, request).setup().get();
  }

  private static void type(Activity keypad, String keys) {
    for (char key : keys.toCharArray()) {
      keypad.getWindow().getDecorView().findViewWithTag(String.valueOf(key)).performClick();
    }
  }

  /** Taps Save or Cancel, hands the keypad's result to the login screen and returns its IP field. */
  private String close(Activity keypad, int button) {
    keypad.findViewById(button).performClick();
    shadowOf(login).receiveResult(request, shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
    return text(login, R.id.tvLoginIpAddress);
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
