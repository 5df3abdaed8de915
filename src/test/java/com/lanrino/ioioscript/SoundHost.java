/*
 * Simulates the device's audio in Robolectric tests, all through static state shared by every
 * caller. install() clears that state and hooks the shadows. Audio tracks then hand each written
 * buffer to play(), which records it and advances a virtual playback clock. play() also blocks the
 * writing thread while that clock runs too far ahead of the looper's uptime. runWithOutput() steps
 * the main looper in 10 ms slices and waits for the writer to catch up, so looper time and written
 * audio stay in step, while samples() and crossings() read the recording back and act() strings it
 * all together for a command-line run.
 */
package com.lanrino.ioioscript;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's sound side: a media decoder that takes a WAV file's length from its header (its own
 * tones last 2 s), an audio output that plays on the looper's clock and keeps what it played, a
 * speech engine with English and French. The action makes the engine ready, calls the script's
 * OnReady() and tells what the device played, spoke and vibrated.
 */
public class SoundHost implements ScriptHost.Action {
    /** What the output played: 16-bit little-endian samples. */
    public static final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Data sources the media info provider was asked about, in the order players opened them;
     * install() clears it.
     */
    public static final List<String> opened = new ArrayList<>();
    /**
     * Kept as one constant so install() can remove and re-add the same listener, leaving exactly
     * one registration however often it runs.
     */
    static final ShadowAudioTrack.OnAudioDataWrittenListener OUTPUT = SoundHost::play;
    /**
     * Uptime in milliseconds up to which the written samples would have played; play() advances it
     * and runWithOutput() compares it with the looper's clock.
     */
    static volatile double clock;
    /**
     * System.nanoTime() of the last write, used by runWithOutput() to stop waiting once writes
     * have been quiet for 2 s.
     */
    static volatile long lastWrite;
    /**
     * The track that wrote most recently; runWithOutput() waits on it only while it reports
     * PLAYSTATE_PLAYING.
     */
    static volatile AudioTrack output;
    /**
     * The TextToSpeech already sent onInit, so engineReady() does not call the same listener
     * twice.
     */
    static TextToSpeech readied;

    /**
     * Must run before the script creates players, tracks or speech, since those use the provider,
     * listener and engine registered here.
     */
    public static void install() {
        played.reset();
        opened.clear();
        clock = 0;
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Reads the player's private dataSource field by reflection; the name is added to
            // opened even when it is not a file.
            String name = ReflectionHelpers.getField(source, "dataSource");
            opened.add(name);
            return new ShadowMediaPlayer.MediaInfo(wavMillis(new File(name)), 0);
        });
        ShadowAudioTrack.removeAudioDataListener(OUTPUT);
        ShadowAudioTrack.addAudioDataListener(OUTPUT);
        // Only these two locales are reported available to TextToSpeech.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        // Registers a service answering the TTS service intent in the default category, so engine
        // queries find it with this package name and label.
        ComponentName engine = new ComponentName("org.host.speech", "org.host.speech.Engine");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addServiceIfNotPresent(engine).nonLocalizedLabel = "Host speech";
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForService(engine, filter);
    }

    /** The speech engine has bound: it tells the newest TextToSpeech that it is ready. */
    public static void engineReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Nothing happens when no instance exists or when the newest was already readied; a
        // TextToSpeech created later gets its own onInit.
        if (tts != null && tts != readied) {
            readied = tts;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
    }

    /**
     * Reads the little-endian 32-bit value at offset 28 of the WAV header as bytes per second and
     * divides the bytes after the 44-byte header by it. A file of 44 + 64000 bytes with 16000
     * there gives 64000 * 1000 / 16000 = 4000 ms. Any exception, such as a missing file, a content
     * URI name or a zero rate dividing by zero, yields 2000 ms.
     */
    static int wavMillis(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(28);
            return (int) ((file.length() - 44) * 1000 / Integer.reverseBytes(in.readInt()));
        } catch (Exception e) {
            return 2000;
        }
    }

    /** The output takes samples until 50 ms of them wait to be played; far behind, it was paused. */
    static void play(AudioTrack track, byte[] data, AudioFormat format) {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
        long now = SystemClock.uptimeMillis();
        // If the clock lags uptime by more than 200 ms the output was idle or paused, so it
        // restarts at now; it then grows by the buffer's length at the track's rate, counting two
        // bytes per sample. For example, 4410 bytes at 22050 Hz add 2205 samples, or 100 ms.
        clock = (clock < now - 200 ? now : clock) + data.length / 2 * 1000.0 / format.getSampleRate();
        lastWrite = System.nanoTime();
        output = track;
        // Blocks the writer while it is more than 50 ms ahead; uptime moves only as the looper is
        // idled, so this paces the writer to runWithOutput(). An interrupt ends the wait at once,
        // with the buffer already recorded.
        while (clock > SystemClock.uptimeMillis() + 50) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Decodes the recording as little-endian 16-bit values: the low byte is masked to unsigned,
     * the high byte keeps the sign, and an odd trailing byte is dropped.
     */
    public static short[] samples() {
        byte[] bytes;
        synchronized (played) {
            bytes = played.toByteArray();
        }
        short[] samples = new short[bytes.length / 2];
        for (int n = 0; n < samples.length; n++) {
            samples[n] = (short) ((bytes[2 * n + 1] << 8) | (bytes[2 * n] & 0xff));
        }
        return samples;
    }

    /** Upward zero crossings: the cycles of a plain tone. */
    public static int crossings(short[] samples, int start, int count) {
        // Counts indices where the previous sample is negative and the current one is zero or
        // more, from start + 1 to start + count - 1; the range must lie inside the array.
        int crossings = 0;
        for (int n = start + 1; n < start + count; n++) {
            crossings += samples[n - 1] < 0 && samples[n] >= 0 ? 1 : 0;
        }
        return crossings;
    }

    /** Runs the main looper; while a track plays, the clock waits for what it has played. */
    static void runWithOutput(long millis) throws InterruptedException {
        long begin = System.nanoTime();
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            while (t == 0 && lastWrite < begin && System.nanoTime() - begin < 2000000000L
                    || output != null && output.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                    && clock < SystemClock.uptimeMillis() - 20 && System.nanoTime() - lastWrite < 2000000000L) {
                Thread.sleep(1);
            }
        }
    }

    @Override
    public void act(ScriptHost host) throws Exception {
        install();
        // Readies any TextToSpeech made during OnStart before OnReady runs.
        engineReady();
        host.activity.webView.evaluateJavascript("if (typeof OnReady == 'function') OnReady()", null);
        runWithOutput(4000);
        // A second call readies an engine that OnReady or the 4 s run created.
        engineReady();
        runWithOutput(500);
        short[] samples = samples();
        System.out.println("== device: opened " + opened + "; played " + samples.length + " samples");
        // Windows of 5512 samples, a quarter second at 22050 Hz; a partial last window is skipped.
        for (int start = 0; start + 5512 <= samples.length; start += 5512) {
            int peak = 0;
            for (int n = start; n < start + 5512; n++) {
                peak = Math.max(peak, Math.abs(samples[n]));
            }
            // Crossings in a quarter second times 4 give the frequency: a 440 Hz tone crosses
            // about 110 times.
            System.out.println("== device: at " + start / 22050.0 + " s: peak " + peak + ", "
                    + crossings(samples, start, 5512) * 4 + " Hz");
        }
        // Only the newest TextToSpeech is reported.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null) {
            System.out.println("== device: spoke " + shadowOf(tts).getSpokenTextList() + " in "
                    + shadowOf(tts).getCurrentLanguage() + " with " + ReflectionHelpers.getField(tts, "mParams")
                    + ", last utterance " + ShadowTextToSpeech.getLastParams());
        }
        System.out.println("== device: vibrated " + Arrays.toString(
                shadowOf((Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern()));
    }
}
