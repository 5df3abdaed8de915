package unnamed;

import android.content.Context;
import android.media.MediaPlayer;

import com.lanrino.ioioscript.IEvent;

/** Script media player: a MediaPlayer that reports its errors to the script and loops when the options say "loop". */
public class MediaPlayerIF extends MediaPlayer {
    public Context context;

    public MediaPlayerIF(Context context, final IEvent events, String options) {
        this.context = context;
        setLooping(options != null && options.toLowerCase().contains("loop"));
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                events.OnError("Media player error " + what + " (" + extra + ")");
                return true;
            }
        });
    }
}
