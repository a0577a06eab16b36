package com.briberex.kettlemind.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import com.briberex.kettlemind.preferences.AppPreferences;

/**
 * Short interface sounds (click, back, menu) played with the platform tone generator, so no sound
 * files are needed. Each sound plays only while the interface-sound setting is on; the setting is
 * read at every play, so a change in Settings applies at once.
 */
public class SoundUtils {

  private static final String TAG = SoundUtils.class.getSimpleName();
  /**
   * Tone volume on ToneGenerator's 0 to 100 scale.
   */
  private static final int VOLUME = 40;

  private static final int CLICK_TONE = ToneGenerator.TONE_PROP_BEEP;
  private static final int CLICK_MS = 40;
  private static final int BACK_TONE = ToneGenerator.TONE_PROP_NACK;
  private static final int BACK_MS = 60;
  private static final int MENU_TONE = ToneGenerator.TONE_PROP_ACK;
  private static final int MENU_MS = 60;

  private final Context context;
  private ToneGenerator toneGenerator;

  public SoundUtils(Context context) {
    // Holds the application context when there is one, so this object does not keep an activity.
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  public void playClickSound() {
    play(CLICK_TONE, CLICK_MS);
  }

  public void playBackSound() {
    play(BACK_TONE, BACK_MS);
  }

  public void playMenuSound() {
    play(MENU_TONE, MENU_MS);
  }

  /**
   * Frees the tone generator. A later play creates a new one, so calling this twice, or playing
   * after it, is safe.
   */
  public void soundRelease() {
    if (toneGenerator != null) {
      try {
        toneGenerator.release();
      } catch (RuntimeException e) {
        Log.w(TAG, "soundRelease: ", e);
      }
      // Cleared even when release throws, so the next play builds a fresh generator.
      toneGenerator = null;
    }
  }

  private void play(int tone, int durationMs) {
    // With the setting off, no generator is created at all.
    if (!AppPreferences.getInstance().getInterfaceSound()) return;
    try {
      // Created on first play and reused for later sounds.
      if (toneGenerator == null) {
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, VOLUME);
      }
      toneGenerator.startTone(tone, durationMs);
    } catch (RuntimeException | LinkageError e) {
      // No audio output (or no native audio on this runtime): interface sounds are optional.
      Log.w(TAG, "play: sound unavailable", e);
      // Dropped so the next play tries to create a new one.
      toneGenerator = null;
    }
  }
}
