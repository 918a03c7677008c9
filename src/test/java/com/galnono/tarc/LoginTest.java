package com.galnono.tarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galnono.tarc.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
  @Test
  public void logsInToTheRadioAndOpensTheMainScreen() throws Exception {
    MainActivity main = Radio.login();
    assertNotNull(main);
    assertEquals("1001", GalnoNoApplication.getSelectedNodeId());
    System.out.println(Radio.screenText(main.getWindow().getDecorView()));
  }
}
