/*
 * Wraps the platform MediaPlayer for script code. It loads a sound from a resource, an APK asset,
 * a local file or a content, http or rtsp URI. It plays, pauses and seeks in seconds rather than
 * milliseconds, and turns the player's prepared, completion and seek callbacks into named script
 * events. loadSource resets the player and prepares it asynchronously, so onPrepared must run
 * before playback, and isPrepared reports that state. Events go to the shared listener, tagged
 * with the id given through SetId.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.IOIOScript;

public final class AudioPlayer extends MediaPlayer implements IBase, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnPreparedListener {
   public Context context;
   public IEvent eventListener;
   public String targetId;
   public String completionEventName;
   public String seekEventName;
   public String preparedEventName;
   /**
    * Cleared at the start of each loadSource and set only in onPrepared, so it stays false while a
    * new source is still preparing.
    */
   public boolean prepared = false;

   public void playAt(float seconds) {
      try {
         // Any value above -1 seeks first, so 0 rewinds and 1.5 becomes seekTo(1500), while -1 or
         // less plays on from the current position.
         if (seconds > -1.0F) {
            this.seekTo((int)(seconds * 1000.0F));
         }

         this.start();
      } catch (Exception e) {
         // Errors, such as starting a player that is not yet prepared, are reported through the
         // event listener instead of being thrown to the caller.
         ErrorReporter.report(e, LogStringBuilder.of("Play failed: "), this.eventListener);
      }
   }

   public AudioPlayer(Context context, IEvent eventListener) {
      this.context = context;
      this.eventListener = eventListener;
      // The player registers itself for all three callbacks, which is what drives the prepared
      // flag and the named events.
      this.setOnPreparedListener(this);
      this.setOnCompletionListener(this);
      this.setOnSeekCompleteListener(this);
   }

   @Override
   public void SetId(String id) {
      this.targetId = id;
   }

   public float getDurationSeconds() {
      // getDuration is in milliseconds, so 2500 becomes 2.5 seconds.
      return this.getDuration() / 1000.0F;
   }

   public float getPositionSeconds() {
      return this.getCurrentPosition() / 1000.0F;
   }

   public boolean isLoopingEnabled() {
      return this.isLooping();
   }

   public boolean isPlayingNow() {
      return this.isPlaying();
   }

   public boolean isPrepared() {
      return this.prepared;
   }

   public void pausePlayback() {
      this.pause();
   }

   public void releasePlayer() {
      this.release();
   }

   public void seekToSeconds(float seconds) {
      this.seekTo((int)(seconds * 1000.0F));
   }

   public void loadSource(String path, String options) throws Exception {
      // Clearing the flag and calling reset first lets one player be loaded again, because reset
      // returns it to the idle state that setDataSource requires.
      this.prepared = false;
      this.reset();
      String resolvedPath;
      AssetFileDescriptor descriptor;
      // The .wav warning applies only to relative paths without a scheme; it is sent through
      // OnError and loading still continues.
      if (path.toLowerCase().contains(".wav")) {
         if (!path.startsWith("/") && !path.contains(":")) {
            this.eventListener.OnError(".wav files cannot be played from APK assets, use .mp3 or .ogg");
         }
      }

      resolvedPath = path;
      // content, http and rtsp locations are used as given; all other paths are resolved against
      // the script main directory.
      if (!path.startsWith("content:")) {
         if (!path.startsWith("http")) {
            if (!path.startsWith("rtsp")) {
               resolvedPath = ScriptUtils.resolvePath(path, IOIOScript.mainDir);
            }
         }
      }

      // The prefix tests use the lowercase copy, but the substrings come from resolvedPath, so the
      // remaining name keeps its case. /res/ and /sys/ drop five characters, /assets/ eight and
      // /android_asset/ fifteen, so /assets/my song.mp3 opens my_song.mp3.
      String lowerPath = resolvedPath.toLowerCase();
      if (lowerPath.startsWith("/res/")) {
         path = resolvedPath.substring(5);
         // The remaining name is looked up as a resource id and opened as a raw resource.
         int resId = ScriptUtils.getResourceId(this.context, path);
         descriptor = this.context.getResources().openRawResourceFd(resId);
         this.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
         // The player holds its own reference once setDataSource returns, so the descriptor is
         // closed right away.
         descriptor.close();
      } else if (lowerPath.startsWith("/sys/")) {
         path = resolvedPath.substring(5);
         descriptor = this.context.getAssets().openFd(path);
         this.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
         descriptor.close();
      } else if (lowerPath.startsWith("/assets/")) {
         path = resolvedPath.replace(" ", "_").substring(8);
         descriptor = this.context.getAssets().openFd(path);
         this.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
         descriptor.close();
      } else if (lowerPath.startsWith("/android_asset/")) {
         path = resolvedPath.replace(" ", "_").substring(15);
         descriptor = this.context.getAssets().openFd(path);
         this.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
         descriptor.close();
      } else if (!lowerPath.startsWith("content:") && !lowerPath.startsWith("http") && !lowerPath.startsWith("rtsp")) {
         // Local files must match the name exactly, including case; otherwise the load fails with
         // an exception.
         if (ScriptUtils.fileExistsCaseSensitive(this.context, resolvedPath, options)) {
            this.setDataSource(resolvedPath);
         } else {
            if (CardViewImpl.logEnabled) {
               Conversions.logDebug("File name mismatch ", resolvedPath, "Nxt");
            }

            throw new Exception(Conversions.concat("File name mismatch! File names are case sensitive - ", resolvedPath));
         }
      } else {
         this.setDataSource(this.context, Uri.parse(resolvedPath));
      }

      // Preparation finishes in the background and ends in onPrepared, so loadSource returns
      // before the source can be played.
      this.prepareAsync();
   }

   public void setLoopingEnabled(boolean looping) {
      this.setLooping(looping);
   }

   public void setCompletionEvent(String eventName) {
      this.completionEventName = eventName;
   }

   public void setPreparedEvent(String eventName) {
      this.preparedEventName = eventName;
   }

   public void setSeekEvent(String eventName) {
      this.seekEventName = eventName;
   }

   public void setPitch2(float pitch) {
      // Pitch changes need playback parameters, which exist from API 23 (M); on older devices the
      // call does nothing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         this.setPlaybackParams(this.getPlaybackParams().setPitch(pitch));
      }

   }

   @Override
   public void onCompletion(MediaPlayer player) {
      // Each event fires only when its name has been set, and always carries an empty data string.
      if (this.completionEventName != null) {
         this.eventListener.OnEvent(this.targetId, this.completionEventName, "");
      }

   }

   @Override
   public void onPrepared(MediaPlayer player) {
      // The flag is set before the event is sent, so a handler for the prepared event already sees
      // isPrepared as true.
      this.prepared = true;
      if (this.preparedEventName != null) {
         this.eventListener.OnEvent(this.targetId, this.preparedEventName, "");
      }

   }

   @Override
   public void onSeekComplete(MediaPlayer player) {
      if (this.seekEventName != null) {
         this.eventListener.OnEvent(this.targetId, this.seekEventName, "");
      }

   }

   public void setPlaybackSpeed(float speed) {
      // As with pitch, speed changes only from API 23 on, where 1.0 is normal speed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         this.setPlaybackParams(this.getPlaybackParams().setSpeed(speed));
      }

   }

   public void setChannelVolumes(float leftVolume, float rightVolume) {
      this.setVolume(leftVolume, rightVolume);
   }

   public void stopAndRewind() {
      // Only a playing player is paused and rewound to 0; a paused or stopped one is left where it
      // is.
      if (this.isPlaying()) {
         this.pause();
         this.seekTo(0);
      }

   }
}
