/*
 * Tests lorratec against the PhoneAudio shadows: each test hears a fixed random sound, starts or
 * configures the echo, and checks bytes heard and played, speaker gain and rate, or the window
 * flag. stopWhen ends every loop before asserting, so no reader thread outlives its test.
 */
package com.lorratec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.view.WindowManager;
import com.google.appinventor.components.runtime.Form;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneAudio.Microphone.class, PhoneAudio.Speaker.class})
public class LorratecTest {
  // Three whole buffers plus 1000 bytes, so the sound does not end on a multiple of BUFFER_SIZE.
  private static final byte[] SOUND = new byte[3 * PhoneAudio.BUFFER_SIZE + 1000];
  private Form screen;
  private lorratec echo;

  @Before
  public void setUp() {
    // Seed 7 refills the shared array with the same bytes before every test.
    new Random(7).nextBytes(SOUND);
    PhoneAudio.hear(SOUND);
    screen = Robolectric.buildActivity(Form.class).setup().get();
    echo = new lorratec(screen);
  }

  @Test
  public void echoOnPlaysWhatIsHeard() throws Exception {
    echo.SetEchoState(true);
    echo.StartEcho();
    assertTrue(stopWhen(echo, () -> PhoneAudio.played().length == SOUND.length));
    assertArrayEquals(SOUND, PhoneAudio.played());
  }

  @Test
  public void echoOffDrainsTheMicrophoneAndPlaysNothing() throws Exception {
    echo.SetEchoState(false);
    echo.StartEcho();
    assertTrue(stopWhen(echo, () -> PhoneAudio.heard() == SOUND.length));
    assertEquals(0, PhoneAudio.played().length);
  }

  @Test
  public void stopEchoEndsTheLoopAndAStartEchoesAgain() throws Exception {
    echo.SetEchoState(true);
    echo.StartEcho();
    // Waiting for a reader proves the first loop ran. stopWhen has stopped it, and hear restarts
    // the sound and clears played, so the second start must echo the whole sound anew.
    assertTrue(stopWhen(echo, () -> PhoneAudio.reader != null));
    PhoneAudio.hear(SOUND);
    echo.StartEcho();
    assertTrue(stopWhen(echo, () -> PhoneAudio.played().length == SOUND.length));
    assertArrayEquals(SOUND, PhoneAudio.played());
  }

  @Test
  public void volumeAndPitchActOnAStartedEchoOnly() throws Exception {
    echo.SetEchoVolume(50);
    echo.SetEchoPitch(22050.7f);
    // Rate is still the 0 that hear set, so the pitch set before the start reached no speaker.
    assertEquals(0, PhoneAudio.rate);
    echo.StartEcho();
    echo.SetEchoVolume(50);
    echo.SetEchoPitch(22050.7f);
    // The condition is already true; the call only stops the echo and joins its loop before the
    // checks.
    stopWhen(echo, () -> true);
    // Volume 50 gives half of AudioTrack.getMaxVolume().
    assertEquals(AudioTrack.getMaxVolume() / 2, PhoneAudio.gain, 1e-6);
    // The pitch 22050.7 reaches the speaker as 22050.
    assertEquals(22050, PhoneAudio.rate);
  }

  @Test
  public void keepScreenOnSetsAndClearsTheWindowFlag() {
    int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    echo.KeepScreenOn(true);
    assertTrue(echo.KeepScreenOn());
    assertEquals(flag, screen.getWindow().getAttributes().flags & flag);
    echo.KeepScreenOn(false);
    assertEquals(0, screen.getWindow().getAttributes().flags & flag);
  }

  /** Waits a bounded time for done, then stops the echo and waits for its loop to end. */
  static boolean stopWhen(lorratec echo, BooleanSupplier done) throws InterruptedException {
    // Bounded to 5000 ms so that a condition never met fails the test instead of hanging it.
    long end = System.currentTimeMillis() + 5000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      Thread.sleep(1);
    }
    echo.StopEcho();
    // The thread that last read the microphone; null if nothing read since hear.
    Thread loop = PhoneAudio.reader;
    if (loop != null) {
      loop.join(5000);
    }
    assertFalse("the loop still runs", loop != null && loop.isAlive());
    return done.getAsBoolean();
  }
}
