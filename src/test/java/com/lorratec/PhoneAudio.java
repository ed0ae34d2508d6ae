// Stand-in for the phone's microphone and speaker, which are devices, under Robolectric.
package com.lorratec;

import android.media.AudioRecord;
import android.media.AudioTrack;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** The phone's one microphone and one speaker: give both shadows in @Config. */
public final class PhoneAudio {
  static final int BUFFER_SIZE = 3528; // frame-aligned, as a phone gives
  private static byte[] sound;
  private static int heard;
  private static final ByteArrayOutputStream played = new ByteArrayOutputStream();
  private static final ShadowAudioTrack.OnAudioDataWrittenListener speaker =
      (track, data, format) -> play(data);
  static volatile Thread reader; // the last thread that read the microphone
  static volatile float gain;
  static volatile int rate;

  /** The microphone hears this sound from its start; the speaker starts afresh. */
  static synchronized void hear(byte[] newSound) {
    sound = newSound;
    heard = 0;
    played.reset();
    gain = -1;
    rate = 0;
    reader = null;
    ShadowAudioTrack.removeAudioDataListener(speaker);
    ShadowAudioTrack.addAudioDataListener(speaker);
  }

  static synchronized int heard() {
    return heard;
  }

  static synchronized byte[] played() {
    return played.toByteArray();
  }

  private static synchronized void play(byte[] data) {
    played.write(data, 0, data.length);
  }

  /** Like Android, writes at absolute indices and leaves the buffer's position as it was. */
  private static synchronized int read(ByteBuffer to, int size) {
    int n = Math.min(size, sound.length - heard);
    for (int i = 0; i < n; i++) {
      to.put(i, sound[heard++]);
    }
    return n;
  }

  @Implements(AudioRecord.class)
  public static class Microphone {
    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int format) {
      return BUFFER_SIZE;
    }

    @Implementation
    protected int native_read_in_direct_buffer(Object buffer, int sizeInBytes, boolean blocking) {
      reader = Thread.currentThread();
      int n = read((ByteBuffer) buffer, sizeInBytes);
      if (n == 0) {
        LockSupport.parkNanos(1_000_000); // all is heard: silence for a while
      }
      return n;
    }
  }

  @Implements(AudioTrack.class)
  public static class Speaker extends ShadowAudioTrack {
    @Implementation
    protected void native_setVolume(float leftVolume, float rightVolume) {
      gain = leftVolume;
    }

    @Implementation
    protected int native_set_playback_rate(int sampleRateInHz) {
      rate = sampleRateInHz;
      return AudioTrack.SUCCESS;
    }
  }
}
