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
 * tones last 2 s), an audio output that plays in real time and keeps the samples it got, a speech
 * engine with English and French. The action makes the engine ready, calls the script's OnReady()
 * and tells what the device played, spoke and vibrated.
 */
public class SoundHost implements ScriptHost.Action {
    /** What the audio output played: 16-bit little-endian samples. */
    public static final ByteArrayOutputStream played = new ByteArrayOutputStream();
    public static final List<String> opened = new ArrayList<>();
    static volatile double deviceClock;
    static volatile long lastWrite;
    static volatile AudioTrack output;
    static TextToSpeech readied;

    public static void install() {
        played.reset();
        opened.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = ReflectionHelpers.getField(source, "dataSource");
            opened.add(name);
            return new ShadowMediaPlayer.MediaInfo(wavMillis(new File(name)), 0);
        });
        ShadowAudioTrack.addAudioDataListener(SoundHost::play);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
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
        if (tts != null && tts != readied) {
            readied = tts;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
    }

    static int wavMillis(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(28);
            int byteRate = Integer.reverseBytes(in.readInt());
            return (int) ((file.length() - 44) * 1000 / byteRate);
        } catch (Exception e) {
            return 2000;
        }
    }

    /** The output plays on the main looper's clock: it takes samples until 50 ms of them wait to be played. */
    static void play(AudioTrack track, byte[] data, AudioFormat format) {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
        // far behind the clock means that the track was paused: it goes on from now
        if (deviceClock < SystemClock.uptimeMillis() - 200) {
            deviceClock = SystemClock.uptimeMillis();
        }
        deviceClock += data.length / 2 * 1000.0 / format.getSampleRate();
        lastWrite = System.nanoTime();
        output = track;
        while (deviceClock > SystemClock.uptimeMillis() + 50) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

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

    /** Runs the main looper; while the output plays, its clock keeps pace with what has been played. */
    public static void runWithOutput(long millis) throws InterruptedException {
        long begin = System.nanoTime();
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // a track that the script starts takes a moment to write its first samples
            while (t == 0 && lastWrite < begin && System.nanoTime() - begin < 2000000000L) {
                Thread.sleep(1);
            }
            while (output != null && output.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                    && deviceClock < SystemClock.uptimeMillis() - 20 && System.nanoTime() - lastWrite < 2000000000L) {
                Thread.sleep(1);
            }
        }
    }

    public static int peak(short[] samples, int start, int count) {
        int peak = 0;
        for (int n = start; n < start + count; n++) {
            peak = Math.max(peak, Math.abs(samples[n]));
        }
        return peak;
    }

    /** Upward zero crossings: cycles of a plain tone. */
    public static int crossings(short[] samples, int start, int count) {
        int crossings = 0;
        for (int n = start + 1; n < start + count; n++) {
            if (samples[n - 1] < 0 && samples[n] >= 0) {
                crossings++;
            }
        }
        return crossings;
    }

    @Override
    public void act(ScriptHost host) throws Exception {
        install();
        engineReady();
        host.activity.webView.evaluateJavascript("if (typeof OnReady == 'function') OnReady()", null);
        runWithOutput(4000);
        engineReady();
        runWithOutput(500);
        short[] samples = samples();
        int peak = peak(samples, 0, samples.length);
        System.out.println("== device: opened " + opened + "; played " + samples.length + " samples, peak " + peak);
        for (int start = 0; start + 5512 <= samples.length; start += 5512) {
            System.out.println("== device: at " + start / 22050.0 + " s: peak " + peak(samples, start, 5512)
                    + ", " + crossings(samples, start, 5512) * 4 + " Hz");
        }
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
