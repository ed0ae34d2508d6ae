/*
 * Plays an app's part by hand: it loads the recording named by the "mic" property into the
 * PhoneAudio microphone, builds a Form under Robolectric, and drives a lorratec echo as blocks
 * would. Settings come from system properties with defaults. After the echo stops, it writes what
 * the speaker played to the "speaker" path and prints the byte counts, gain, rate and screen flag.
 */
package com.lorratec;

import com.google.appinventor.components.runtime.Form;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Plays App Inventor's part, an app's screen and blocks: run it as the README says. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneAudio.Microphone.class, PhoneAudio.Speaker.class})
public class EchoExample {
  @Test
  public void run() throws Exception {
    byte[] heard = Files.readAllBytes(Path.of(System.getProperty("mic")));
    PhoneAudio.hear(heard);
    Form screen = Robolectric.buildActivity(Form.class).setup().get();
    lorratec echo = new lorratec(screen);
    echo.KeepScreenOn(Boolean.parseBoolean(System.getProperty("keepScreenOn", "false")));
    echo.SetEchoState(Boolean.parseBoolean(System.getProperty("echo", "true")));
    echo.StartEcho();
    // Volume and pitch are set after StartEcho because, as LorratecTest checks, before a start
    // they do not reach the speaker.
    echo.SetEchoVolume(Float.parseFloat(System.getProperty("volume", "100")));
    echo.SetEchoPitch(Float.parseFloat(System.getProperty("pitch", "44100")));
    // With echo false nothing is played, so this wait ends only at stopWhen's five-second bound,
    // which then stops the echo.
    LorratecTest.stopWhen(
        echo, () -> PhoneAudio.heard() == heard.length && PhoneAudio.played().length == heard.length);
    byte[] played = PhoneAudio.played();
    Files.write(Path.of(System.getProperty("speaker")), played);
    System.out.println("bytes heard: " + PhoneAudio.heard() + ", bytes played: " + played.length
        + ", gain: " + PhoneAudio.gain + ", playback rate: " + PhoneAudio.rate
        + " Hz, screen kept on: " + echo.KeepScreenOn());
  }
}
