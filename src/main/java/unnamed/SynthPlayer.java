package unnamed;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/** Plays a synth: while its track is playing, a thread pulls 128-byte blocks from the source into it. */
public class SynthPlayer {
    public ByteDigester source;
    public AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
    public Thread thread;

    public synchronized void start() {
        track.play();
        if (thread != null && thread.isAlive()) return;
        thread = new Thread(new Runnable() { @Override public void run() {
            byte[] block = new byte[128];
            byte[] pcm = new byte[128];
            // SynthClient.pause pauses the track, which ends this loop; the next start begins another.
            while (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                source.digest(block);
                // the chain's samples are big-endian; the track takes the device's little-endian order
                for (int n = 0; n < 128; n += 2) {
                    pcm[n] = block[n + 1];
                    pcm[n + 1] = block[n];
                }
                track.write(pcm, 0, 128);
            }
        } });
        thread.start();
    }
}
