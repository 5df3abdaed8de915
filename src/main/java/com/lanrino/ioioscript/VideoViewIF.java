/*
 * Wraps VideoView for script code and turns player callbacks into named events sent through an
 * IEvent handler with this view's elementId. setVideoSource starts loading a file, and onPrepared
 * then stores the MediaPlayer, applies the stored volume and marks the view prepared. Only after
 * that do subtitles and live volume changes reach the player. Completion, error, prepared and
 * subtitle events are sent only when their names are set, and times are given in seconds,
 * converted from the milliseconds VideoView uses.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import unnamed.CardViewImpl;
import unnamed.ScriptUtils;

public class VideoViewIF extends VideoView  implements IBase,MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,MediaPlayer.OnErrorListener {
	public static final int NONE = 0;  
	public Context context;
	public IEvent eventHandler;
	public String options;
	public String elementId;
	public boolean prepared=false;
	
	public float volumeLeft=0.5f;
	public float volumeRight=0.5f;
	public String completionEventName;
	public String errorEventName;
	public String preparedEventName;
	public String subtitleEventName;
	/**
	 * Set only in onPrepared, and cleared when a new source is set. Until then it is null, so
	 * addSubtitles does nothing and setVolume only stores its values.
	 */
	public MediaPlayer player;
	
	/**
	 * Adds the file as a SubRip text source, selects the first timed-text track found, and sends
	 * each subtitle to the subtitle event; any failure is logged rather than thrown.
	 */
	public void addSubtitles(String subtitleFile) {
		if(player!=null) {
			try {
				player.addTimedTextSource(subtitleFile, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
				int textTrackIndex = findTrackIndexFor(
			              MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, player.getTrackInfo());
			    if (textTrackIndex >= 0) {
			          player.selectTrack(textTrackIndex);
			    } else {
			    	if(CardViewImpl.logEnabled) Log.d("Nxt", "Cannot find text track!");
			    }
			    player.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {      
		          @Override
		          public void onTimedText(MediaPlayer mp, TimedText text) {
		              if(text!=null) {
		              	if(CardViewImpl.logEnabled) Log.d("Nxt", "subtitle: "+ text.getText());
	            			// Base64 without line breaks keeps quotes or newlines in the subtitle
	            			// from ending the quoted string inside the atob2 expression sent as
	            			// the event value.
	            			String encoded=android.util.Base64.encodeToString(text.getText().getBytes(), android.util.Base64.NO_WRAP);
						     if(subtitleEventName!=null)   eventHandler.OnEvent(elementId, subtitleEventName,"atob2(\\\""+encoded+"\\\")");

		              }
		          }
		          
			    });  
			} catch (Exception e) {
				Log.e("Nxt", "Failed to add subtitiles!", e);
			}
		}
	}

	/**
	 * Returns the index of the first track of the given type, or -1 if there is none; e.g. tracks
	 * [video, audio, timed text] with the timed-text type give 2.
	 */
	private int findTrackIndexFor(int mediaTrackType, MediaPlayer.TrackInfo[] trackInfo) {
	  int index = -1;
	  for (int i = 0; i < trackInfo.length; i++) {
	            if (trackInfo[i].getTrackType() == mediaTrackType) {
	              return i;
	            }
	        }
	        return index;
	 }
	public VideoViewIF(Context context,IEvent eventHandler,String options) {
		super(context);
		this.context = context;
		this.options = options.toLowerCase();
		this.eventHandler=eventHandler;
		this.setOnPreparedListener(this);
		this.setOnCompletionListener(this);
		this.setOnErrorListener(this);
		// "controls" in any case attaches a MediaController that is anchored to this view and
		// controls it.
		if( this.options.indexOf("controls")>-1) {
			MediaController mediaController= new MediaController(this.context);
			mediaController.setAnchorView(this);
			mediaController.setMediaPlayer(this);
			this.setMediaController(mediaController);
		}
	}


	@Override
	public void SetId(String elementId) {
		this.elementId=elementId;
	}

	/**
	 * VideoView reports milliseconds; e.g. 90500 ms gives 90.5 s.
	 */
	public float getDurationSeconds() {
		return this.getDuration()/1000.0f;
	}

	public float getPositionSeconds() {
		return this.getCurrentPosition()/1000.0f;
	}

	public boolean checkPlaying() {
		return this.isPlaying();
	}

	public boolean isPrepared() {
		return this.prepared;
	}

	public void pausePlayback() {
		this.pause();
	}

	public void startPlayback() {
		this.start();
	}

	public void seekToSeconds(float seconds) {
		// Seconds become whole milliseconds by truncation, e.g. 2.7505 s seeks to 2750 ms.
		this.seekTo((int)(seconds*1000));
	}

	public void setVideoSource(String fileName) {
		// A name containing .mp4 that neither starts with "/" nor holds a colon is reported as an
		// error, but loading still goes on.
		if(fileName.toLowerCase().contains(".mp4") && !fileName.startsWith("/") && !fileName.contains(":")) {
			this.eventHandler.OnError(".mp4 files cannot be played from APK assets, they must be extracted first");
		}
		String videoUrl = ScriptUtils.resolvePath(fileName, IOIOScript.mainDir);
		// Cleared so isPrepared reports false until onPrepared runs for the new source, and so no
		// call reaches the player that the view releases with the old source.
		this.prepared=false;
		this.player=null;
		this.setVideoURI(Uri.parse(videoUrl));
	}

	public void setCompletionEventName(String completionEventName) {
		this.completionEventName=completionEventName;
	}

	public void setErrorEventName(String errorEventName) {
		this.errorEventName=errorEventName;
	}

	public void setPreparedEventName(String preparedEventName) {
		this.preparedEventName=preparedEventName;
	}
	public void setSubtitleEventName(String subtitleEventName) {
		this.subtitleEventName=subtitleEventName;
	}

	/**
	 * The stored values carry over, since onPrepared applies them to every player prepared later.
	 */
	public void setVolume(float volumeLeft,float volumeRight) {
		this.volumeLeft=volumeLeft;
		this.volumeRight=volumeRight;
		if(this.player != null) {
				this.player.setVolume(volumeLeft,volumeRight);
		}
	}
	public void rewind() {
		this.pause();
		this.seekTo(0);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if(CardViewImpl.logEnabled) Log.d("Nxt", "Video complete");
		if(this.completionEventName!=null) this.eventHandler.OnEvent(this.elementId, this.completionEventName, "");
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(CardViewImpl.logEnabled) Log.d("Nxt", "Video error ="+what);
		if(this.errorEventName!=null) this.eventHandler.OnEvent(this.elementId, this.errorEventName, "");
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if(CardViewImpl.logEnabled) Log.d("Nxt", "Video prepared");
		this.prepared = true;
		// The stored volume is applied before the prepared event, so playback uses the last values
		// given to setVolume.
		this.player = mp;
		this.player.setVolume(volumeLeft,volumeRight);
		if(this.preparedEventName!=null) this.eventHandler.OnEvent(this.elementId, this.preparedEventName, "");
	}

}
