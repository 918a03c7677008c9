/*
 * Test harness shared by the UI tests. start launches radio.StandInRadio as a separate JVM on the
 * test classpath and waits for its "listening" line; prepareApp copies the certificates and binds
 * one GalnoNoService through Robolectric; login and enter fill the login screen and wait until the
 * main screen has a selected node. Tests steer the radio by writing stdin commands with send, and
 * since the main looper only runs when told, every helper calls idle or waitUntil so posted work
 * runs. The process, the service list and mainScreen are static and shared across tests, so
 * endSessions must run after each test.
 */
package com.galnono.tarc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galnono.tarc.activity.LoginActivity;
import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.service.GalnoNoService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the stand-in radio of stubs/radio as its own process on 127.0.0.1 and drives the app's screens
 * the way a user does. Robolectric is the host: it binds GalnoNoService as Android would.
 */
public final class Radio {
  /**
   * Typed by every enter call on the login screen.
   */
  public static final String PASSWORD = "tarc-test";
  /** The radio's address: 127.0.0.1 unless the run names another loopback address. */
  public static final String IP = System.getProperty("radio.ip", "127.0.0.1");
  /**
   * Started once per JVM and reused by every later test; a shutdown hook destroys it when the JVM
   * exits.
   */
  private static Process process;
  /**
   * Each GalnoNoService prepareApp created since the last endSessions, which destroys and clears
   * them.
   */
  private static final java.util.List<GalnoNoService> services = new java.util.ArrayList<>();

  private Radio() {
  }

  public static synchronized void start() throws Exception {
    // Later calls return at once, so every test may call start; synchronized keeps two callers
    // from launching two radios.
    if (process != null) {
      return;
    }
    // Uses the test JVM's own java binary and classpath so radio.StandInRadio is found, and hands
    // IP over as radio.host.
    ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "-Dradio.host=" + IP, "radio.StandInRadio");
    // stderr is merged into stdout so a single reader sees all output and the child never stalls
    // on an unread error pipe.
    builder.redirectErrorStream(true);
    process = builder.start();
    Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    String line;
    // Blocks until a line contains "listening", echoing the earlier lines; if the process exits
    // first, readLine gives null and start returns without a listening radio.
    while ((line = out.readLine()) != null && !line.contains("listening")) {
      System.out.println("radio: " + line);
    }
    // Keeps draining the rest of the output so the child never blocks on a full pipe; as a daemon
    // it does not keep the JVM alive.
    Thread drain = new Thread(() -> {
      try {
        while (out.readLine() != null) {
        }
      } catch (Exception ignored) {
      }
    });
    drain.setDaemon(true);
    drain.start();
  }

  /** Sends one of the radio's stdin commands (see the README). */
  public static void send(String command) throws Exception {
    // Requires start to have run; each command is one newline-terminated line in the platform
    // charset.
    process.getOutputStream().write((command + "\n").getBytes());
    process.getOutputStream().flush();
  }

  /**
   * Lets the replies still on their way land, then ends the sessions the tests opened, as Android does
   * when it stops their service.
   */
  public static void endSessions() throws InterruptedException {
    // Idles for about one second in 25 ms steps, so replies already in flight are handled before
    // the services go away.
    long end = System.currentTimeMillis() + 1000;
    while (System.currentTimeMillis() < end) {
      idle();
      Thread.sleep(25);
    }
    for (GalnoNoService service : services) {
      // Tears the session down the way Android would when stopping the service; the list is
      // cleared afterwards so the next test starts empty.
      service.onDestroy();
    }
    services.clear();
    idle();
  }

  /** Puts the test certificate where CertificateLoader looks and binds the service. */
  public static void prepareApp() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    File dir = new File(app.getExternalFilesDir(null), "certificates");
    dir.mkdirs();
    for (String name : new String[] {"radio.p12", "radio.pem"}) {
      // Source paths are relative to the working directory, so tests must run from where
      // stubs/radio/certs resolves; existing copies are overwritten.
      Files.copy(new File("stubs/radio/certs", name).toPath(), new File(dir, name).toPath(),
          StandardCopyOption.REPLACE_EXISTING);
    }
    GalnoNoService service = Robolectric.buildService(GalnoNoService.class).create().get();
    services.add(service);
    // Registers this instance's binder so any bindService for GalnoNoService from the app receives
    // this very service.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(app, GalnoNoService.class), service.onBind(new Intent(app, GalnoNoService.class)));
  }

  /** Types the address and password on the login screen and taps Login. */
  public static void typeAndLogin(Activity login, String ip, String password) {
    ((TextView) login.findViewById(R.id.tvLoginIpAddress)).setText(ip);
    // Idles after the address so work posted by the text change runs before the password is typed.
    idle();
    ((EditText) login.findViewById(R.id.etLoginPassword)).setText(password);
    login.findViewById(R.id.btnLogin).performClick();
  }

  /** Logs in to the stand-in radio and returns the main screen it opens. */
  public static MainActivity login() throws Exception {
    start();
    prepareApp();
    // setup() takes the login activity through create, start and resume before its fields are
    // filled.
    return enter(Robolectric.buildActivity(LoginActivity.class).setup().get());
  }

  /** Logs in from the shown login screen and returns the main screen it opens. */
  public static MainActivity enter(Activity login) throws Exception {
    return enter(login, IP);
  }

  /** The last main screen that enter opened, for pause and resume. */
  static ActivityController<MainActivity> mainScreen;

  /** Logs in at the given address of the radio from the shown login screen. */
  public static MainActivity enter(Activity login, String ip) throws Exception {
    typeAndLogin(login, ip, PASSWORD);
    // The one-element array lets the lambda hand back the intent it found, since a lambda cannot
    // assign a local variable.
    Intent[] next = new Intent[1];
    // getNextStartedActivity consumes intents, so any started activity other than the main screen
    // is skipped; gives up after 20 s.
    waitUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
        && next[0].getComponent().getClassName().equals(MainActivity.class.getName()), 20000);
    // Builds the main screen from the exact intent login started and keeps its controller for
    // pause and resume.
    mainScreen = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
    // Login counts as complete only once the application reports a selected node, which the app
    // sets after the main screen opens.
    waitUntil(() -> GalnoNoApplication.getSelectedNode() != null, 20000);
    return mainScreen.get();
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, as the real one would while the radio answers. */
  public static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (true) {
      // Idles before each check so posted work runs, and sleeps 25 ms between checks so threads
      // talking to the radio progress; the condition is still checked once after the deadline
      // before the AssertionError.
      idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(25);
    }
  }

  /** The text of every shown TextView, one per line, as a user reads the screen. */
  public static String screenText(View view) {
    StringBuilder text = new StringBuilder();
    collect(view, text);
    return text.toString();
  }

  private static void collect(View view, StringBuilder text) {
    // A view that is not VISIBLE is skipped together with all its children.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Empty TextViews add no line; buttons count too, being TextViews.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      text.append(((TextView) view).getText()).append('\n');
    }
    // Depth-first, in child order, so the text follows the view tree top to bottom.
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), text);
      }
    }
  }
}
