package com.lanrino.ioioscript;

import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device's media player for the first video view on screen: plays the video that is set (a
 * 4-second clip; a missing or empty file is an error), showing the cues of the .srt file the app
 * gave the player at their times; then the script's OnHost() runs and the device plays what is set then.
 */
public class PlaybackHost implements ScriptHost.Action {
    /** The player the device hands the view; it keeps the subtitle file and listener the app gives it. */
    public static class DevicePlayer extends MediaPlayer {
        public String subtitles;
        public OnTimedTextListener listener;

        @Override
        public void addTimedTextSource(String path, String mimeType) throws IOException {
            subtitles = path;
            super.addTimedTextSource(path, mimeType);
        }

        @Override
        public void setOnTimedTextListener(OnTimedTextListener listener) {
            this.listener = listener;
            super.setOnTimedTextListener(listener);
        }
    }

    @Override
    public void act(ScriptHost host) throws Exception {
        VideoViewIF video = find(host.activity.mainLayout);
        play(host, video);
        host.activity.executeJs("OnHost()", 0, null);
        host.run(500);
        play(host, video);
    }

    public static void play(ScriptHost host, VideoViewIF video) throws Exception {
        ShadowVideoView shadow = Shadow.extract(video);
        File file = new File(Uri.parse(shadow.getVideoURIString()).getPath());
        if (!file.isFile() || file.length() == 0) {
            shadow.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            host.run(300);
            return;
        }
        DevicePlayer player = new DevicePlayer();
        shadow.setDuration(4000);
        shadow.getOnPreparedListener().onPrepared(player);
        host.run(300);
        String srt = player.subtitles == null ? "" : new String(Files.readAllBytes(new File(player.subtitles).toPath()),
                StandardCharsets.UTF_8).replace("\r", "");
        for (String cue : srt.trim().isEmpty() ? new String[0] : srt.trim().split("\n\n+")) {
            String[] lines = cue.split("\n", 3);
            int start = millis(lines[1].split(" --> ")[0]);
            if (start >= video.getCurrentPosition()) {
                ReflectionHelpers.setField(shadow, "currentPosition", start);
                player.listener.onTimedText(player, ReflectionHelpers.callConstructor(TimedText.class,
                        ClassParameter.from(String.class, lines[2]), ClassParameter.from(Rect.class, null)));
                host.run(300);
            }
        }
        ReflectionHelpers.setField(shadow, "currentPosition", 4000);
        ReflectionHelpers.setField(shadow, "currentState", ShadowVideoView.STOP);
        shadow.getOnCompletionListener().onCompletion(player);
        host.run(300);
    }

    /** "hh:mm:ss,mmm" in milliseconds. */
    private static int millis(String time) {
        String[] parts = time.trim().split("[:,]");
        return ((Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) * 60 + Integer.parseInt(parts[2])) * 1000
                + Integer.parseInt(parts[3]);
    }

    static VideoViewIF find(View view) {
        for (int n = 0; view instanceof ViewGroup && n < ((ViewGroup) view).getChildCount(); n++) {
            VideoViewIF found = find(((ViewGroup) view).getChildAt(n));
            if (found != null) {
                return found;
            }
        }
        return view instanceof VideoViewIF ? (VideoViewIF) view : null;
    }
}
