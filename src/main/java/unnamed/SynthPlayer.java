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
            short[] samples = new short[64];
            // SynthClient.pause pauses the track, which ends this loop; the next start begins another.
            while (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                source.digest(block);
                for (int n = 0; n < 64; n++) {
                    samples[n] = (short) ((block[2 * n] << 8) | (block[2 * n + 1] & 0xff));
                }
                track.write(samples, 0, 64);
            }
        } });
        thread.start();
    }
}
