/*
 * Wraps one sound resource as either looping background music through MediaPlayer or a short
 * effect through a one-stream SoundPool, depending on which constructor built it. play recreates
 * the music player on each call after releasing the old one, stop halts it, and playEffect scales
 * effect volume by the music stream level. Errors are printed, not thrown.
 */
package brivotor.battle;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * 播放音乐和音效
 *
 */
public final class SoundPlayer
{
  private GameMidlet activity;
  private MediaPlayer mediaPlayer;
  private int         soundResId;
  private boolean     looping;
  private SoundPool   soundPool;
  private int         soundId;
  
  /**
   * Music constructor: nothing is loaded here; the player is created in play, and the effect
   * fields stay unset.
   */
  public SoundPlayer(GameMidlet activity, int soundResid)
  {
    this.activity   = activity;
    this.soundResId = soundResid;
    this.looping    = true;
    this.mediaPlayer = null;
  }
  
  /**
   * Effect constructor: the byte argument only selects this overload and is unused. The pool holds
   * at most one playing stream, and load runs asynchronously.
   */
  public SoundPlayer(GameMidlet activity, int soundResid, byte code)
  {
    this.activity = activity;
    this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    this.soundId = this.soundPool.load(this.activity, soundResid, 1);
  }
  
  public final void play()
  {
    // 停止并释放正在播放的音乐，再播放当前的音乐
    this.release();
    // MediaPlayer.create returns null when it fails, so the next block then throws, and that
    // exception is printed.
    try {
      this.mediaPlayer = MediaPlayer.create(this.activity, this.soundResId);
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      this.mediaPlayer.setLooping(looping);
      this.mediaPlayer.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public final void playEffect()
  {
    try {
      AudioManager audioManager = (AudioManager)this.activity.getSystemService(Context.AUDIO_SERVICE);
      // Effects follow the music stream's volume ratio, so 6 of 15 plays at 0.4.
      float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      float ratio = volume / maxVolume;
      // Arguments are left and right volume, priority 1, loop count 0 (play once) and rate 1.0.
      this.soundPool.play(this.soundId, ratio, ratio, 1, 0, 1.0F);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public final void stop()
  {
    try
    {
      if(this.mediaPlayer != null) {
           this.mediaPlayer.stop();
      }
    } catch(Exception e) {
    	e.printStackTrace();
    }
  }
  
  /**
   * play also calls this before it creates a new player. Nulling the field turns later stop and
   * release calls into no-ops.
   */
  public final void release()
  {
    try {
      if(this.mediaPlayer != null) {
        this.mediaPlayer.stop();
        this.mediaPlayer.release();
        this.mediaPlayer = null;
      }
    } catch (Exception e) {
    	e.printStackTrace();
    }
  }
}
