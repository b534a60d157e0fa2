/*
 * Plays looping background music and short sound cues, and keeps four audio settings in
 * SharedPreferences. The public fields may be changed directly but reach storage only through
 * persist, while setVolume applies and stores at once. A check cue lowers the music to a third and
 * a delayed Runnable restores it. close cancels any pending restore before releasing both players.
 */
package com.nortato.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;

final class GameAudio {
  boolean musicOn;
  boolean effects;
  boolean speech;
  int volume;

  private final SharedPreferences settings;
  /**
   * The no-argument constructor binds to the creating thread's Looper, so the object must be built
   * on a thread that has one.
   */
  private final Handler handler = new Handler();
  /**
   * One shared instance so removeCallbacks can cancel an earlier pending restore.
   */
  private final Runnable restoreVolume = this::applyVolume;
  private final SoundPool cues;
  private final int place;
  private final int capture;
  private final int voice;
  private final MediaPlayer music;

  GameAudio(Context context, SharedPreferences settings) {
    this.settings = settings;
    musicOn = settings.getBoolean("music", true);
    effects = settings.getBoolean("effects", true);
    speech = settings.getBoolean("speech", true);
    volume = settings.getInt("volume", 45);
    AudioAttributes audio =
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
    cues = new SoundPool.Builder().setMaxStreams(3).setAudioAttributes(audio).build();
    place = cues.load(context, R.raw.place, 1);
    capture = cues.load(context, R.raw.capture, 1);
    voice = cues.load(context, R.raw.check_voice, 1);
    // create returns null when the resource cannot be prepared, so every music call checks for
    // null.
    music = MediaPlayer.create(context, R.raw.music);
    if (music != null) music.setLooping(true);
    applyVolume();
  }

  void setVolume(int value) {
    volume = value;
    applyVolume();
    persist();
  }

  private void applyVolume() {
    // Volume is a percentage mapped linearly, e.g. 45 becomes 0.45 on both channels.
    if (music != null) music.setVolume(volume / 100f, volume / 100f);
  }

  /**
   * Music plays only when current and musicOn are both true; anything else pauses it, so a change
   * to musicOn takes effect on the next call.
   */
  void active(boolean current) {
    if (music == null) return;
    if (current && musicOn) {
      if (!music.isPlaying()) music.start();
    } else if (music.isPlaying()) music.pause();
  }

  void step(boolean captured, boolean checking) {
    if (effects) cues.play(captured ? capture : place, .85f, .85f, 1, 0, 1);
    if (!checking || !speech) return;
    // Duck the music while the voice cue plays
    if (music != null) {
      // E.g. volume 45 drops to 0.15 for 1.4 seconds; a second check within that time cancels the
      // pending restore and restarts the delay.
      music.setVolume(volume / 300f, volume / 300f);
      handler.removeCallbacks(restoreVolume);
      handler.postDelayed(restoreVolume, 1400);
    }
    // Priority 2 outranks the placement and capture cues at 1 when all three streams are busy.
    cues.play(voice, 1, 1, 2, 0, 1);
  }

  void persist() {
    settings
        .edit()
        .putBoolean("music", musicOn)
        .putBoolean("effects", effects)
        .putBoolean("speech", speech)
        .putInt("volume", volume)
        .apply();
  }

  void close() {
    // The pending restore is removed first so it cannot touch the released player.
    handler.removeCallbacksAndMessages(null);
    cues.release();
    if (music != null) music.release();
  }
}
