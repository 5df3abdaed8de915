/*
 * Tests the script's sound calls end to end under Robolectric, then the synthesizer's stages
 * directly. The end-to-end tests start a script after SoundHost.install() and drive it with
 * evaluateJavascript and looper runs. They then read back the notes the script records, plus what
 * SoundHost saw played, opened or spoken. The stage tests pull 64-sample blocks from each stage
 * and compare them with values worked out at 22050 Hz. start() resets SoundHost's state, and the
 * one test that changes the static Sequencer.volume restores it.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Amplifier;
import unnamed.ByteDigester;
import unnamed.EchoEffect;
import unnamed.MotionProfile;
import unnamed.NoteEvent;
import unnamed.Oscillator;
import unnamed.Phaser;
import unnamed.Sequencer;
import unnamed.SynthClient;
import unnamed.SynthFilter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A script plays sound files, the synthesizer, speech and alerts; then the synthesizer's rules. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * Prepended to every script: note() appends to got and mirrors the whole list as JSON in
     * document.title, and MailTest.noted(host) returns the notes in order.
     */
    static final String NOTE = "var got = [];\n"
            + "function note(s) { got.push(s); document.title = JSON.stringify(got); }\n";

    /**
     * Installs the sound shadows before the script starts, since OnStart may create players at
     * once.
     */
    static ScriptHost start(String onStart) throws Exception {
        SoundHost.install();
        return ScriptHost.start(NOTE + "function OnStart() {\n" + onStart + "}\n");
    }

    /**
     * Runs a snippet and then 100 ms of the host, so callbacks it queues get to run.
     */
    static void eval(ScriptHost host, String js) {
        host.activity.webView.evaluateJavascript(js, null);
        host.run(100);
    }

    @Test
    public void playerPlaysSeeksLoopsAndCallsBack() throws Exception {
        // Writes a 44-byte header that is all zero except the byte rate 16000 at offset 28,
        // written little-endian, followed by 64000 data bytes. SoundHost.wavMillis reports 4000 ms
        // for it, so the duration is 4.
        File wav = new File(Files.createTempDirectory("sound").toFile(), "four.wav");
        try (RandomAccessFile out = new RandomAccessFile(wav, "rw")) {
            out.setLength(44 + 4 * 16000);
            out.seek(28);
            out.writeInt(Integer.reverseBytes(16000));
        }
        // note(p._id) runs before the prepared callback, so the id is the first note; the callback
        // sets volumes, speed and pitch and plays from 1 s, which notes 'seek 1'.
        ScriptHost host = start("p = app.createNetwork();\n"
                + "p.setPreparedEvent(function () { note('prepared ' + p.getDurationSeconds() + ' ' + p.isPrepared());"
                + " p.setChannelVolumes(0.5, 0.8); p.setPlaybackSpeed(1.5); p.setPitch2(0.8); p.playAt(1); });\n"
                + "p.setSeekEvent(function () { note('seek ' + p.getPositionSeconds()); });\n"
                + "p.setCompletionEvent(function () { note('complete ' + p.getPositionSeconds()); });\n"
                + "p.loadSource('" + wav + "', ''); note(p._id);\n");
        // Pausing notes 'playing false' and seeking notes 'seek 3'; playAt(-1) adds no seek note,
        // and the 1.5 s run reaches the end, noting 'complete 4'.
        eval(host, "p.pausePlayback(); note('playing ' + p.isPlayingNow()); p.seekToSeconds(3); p.playAt(-1);");
        host.run(1500);
        // With looping on, playing from 3.5 s and running a second wraps past the end, so the
        // position is under one second and the player still plays.
        eval(host, "p.setLoopingEnabled(true); p.playAt(3.5);");
        host.run(1000);
        eval(host, "note(p.isLoopingEnabled() + ' ' + p.isPlayingNow() + ' ' + (p.getPositionSeconds() < 1));");
        List<String> got = MailTest.noted(host);
        // got.get(0) is the id, so only the rest is compared.
        assertEquals(Arrays.asList("prepared 4 true", "seek 1", "playing false", "seek 3", "complete 4", "seek 3.5",
                "true true true"), got.subList(1, got.size()));
        // The id keys ChromeClient.objects, whose view is the MediaPlayer behind p.
        MediaPlayer player = (MediaPlayer) ChromeClient.objects.get(got.get(0)).view;
        ShadowMediaPlayer shadow = shadowOf(player);
        // The right channel takes the second value of setChannelVolumes(0.5, 0.8).
        assertEquals(0.8f, shadow.getRightVolume(), 0);
        assertEquals(1.5f, player.getPlaybackParams().getSpeed(), 0);
        assertEquals(0.8f, player.getPlaybackParams().getPitch(), 0);
    }

    @Test
    public void synthPlaysASequenceAndAToneUntilPaused() throws Exception {
        // In MIDI numbering with 69 at 440 Hz, notes 57 and 81 are 220 Hz and 880 Hz; the id is
        // noted so the SynthClient can be looked up later.
        ScriptHost host = start("s = app.createSound(''); s.setWaveform('sine'); s.setVolume(0.5, 0.5);"
                + " s.playSequence('57:1,81:1'); note(s._id);\n");
        // Waits until 14000 samples have been written, or the 600 rounds run out, before queuing
        // the tone.
        waitFor(host, 14000);
        eval(host, "s.playTone(1000, 300);");
        // Then waits for 10000 samples beyond what is already recorded.
        waitFor(host, SoundHost.samples().length + 10000);
        eval(host, "s.pause();");
        host.run(300);
        short[] samples = SoundHost.samples();
        int start = 0;
        // Skips the leading silence, starting at the first nonzero sample.
        while (samples[start] == 0) {
            start++;
        }
        // the notes, then the tone, one after another in the samples written
        for (int hz : new int[] {220, 880, 1000}) {
            while (Math.abs(hertz(samples, start) - hz) > 10) {
                start += 1000;
                assertTrue("no " + hz + " Hz", start + 3000 < samples.length);
            }
        }
        // After pause(), another 300 ms must add no samples.
        host.run(300);
        assertEquals(samples.length, SoundHost.samples().length);
        // The noted id leads to the SynthClient and its player's AudioTrack; the volume check
        // reads the track's private mLeftVolume.
        AudioTrack track = ((SynthClient) ChromeClient.objects.get(MailTest.noted(host).get(0)).view).player.track;
        // 1 - log(1000 - 500) / log(1000)
        assertEquals(0.1003f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 1e-4);
    }

    /**
     * Runs the host in 50 ms steps until the recording holds the given number of samples or 600
     * steps (30 s of looper time) pass, and returns the count either way.
     */
    static int waitFor(ScriptHost host, int samples) {
        for (int n = 0; n < 600 && SoundHost.samples().length < samples; n++) {
            host.run(50);
        }
        return SoundHost.samples().length;
    }

    /**
     * Gives the frequency over a 3000-sample window: a 1000 Hz tone gives about 136 upward
     * crossings, and 136 * 22050 / 3000 = 999 after integer division.
     */
    static int hertz(short[] samples, int start) {
        return SoundHost.crossings(samples, start, 3000) * 22050 / 3000;
    }

    @Test
    public void speechCallsBackWhenTheUtteranceIsDoneAndListsEngines() throws Exception {
        // The arguments, as the assertions show, are pitch 1.5, rate 0.8, a done callback, the
        // alarm stream and the French locale.
        ScriptHost host = start("app.speak('Bonjour', 1.5, 0.8, function () { note('done ' + app.getTtsEngines()); },"
                + " 'alarm', 'fr-FR', '');\n");
        // The speech only runs once the engine reports ready; the callback then lists the engine
        // install() registered.
        SoundHost.engineReady();
        host.run(300);
        assertEquals(Arrays.asList("done [{\"label\":\"Host speech\",\"name\":\"org.host.speech\"}]"),
                MailTest.noted(host));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(Arrays.asList("Bonjour"), shadowOf(tts).getSpokenTextList());
        assertEquals("fr_FR", shadowOf(tts).getCurrentLanguage().toString());
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        // Pitch and rate land in the engine's params as hundredths: 1.5 is 150 and 0.8 is 80.
        assertEquals(150, params.getInt("pitch"));
        assertEquals(80, params.getInt("rate"));
        // The utterance's own params carry the stream type.
        assertEquals(AudioManager.STREAM_ALARM, ShadowTextToSpeech.getLastParams().getInt("streamType"));
    }

    @Test
    public void alertsPlayTheDefaultTonesAndVibrateThePattern() throws Exception {
        // Each ringtone kind goes through the media info provider, which records its data source.
        ScriptHost host = start("app.vibrate2('0,200,100,300'); app.playRingtone('ringtone');"
                + " app.playRingtone('notification'); app.playRingtone('alarm');\n");
        // Opened in the order requested, as the settings URIs of the default ringtone,
        // notification and alarm sounds.
        assertEquals(Arrays.asList("content://settings/system/ringtone", "content://settings/system/notification_sound",
                "content://settings/system/alarm_alert"), SoundHost.opened);
        ShadowVibrator vibrator = shadowOf((Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE));
        // The comma string becomes the long pattern unchanged, and a repeat of -1 plays the
        // pattern once.
        assertArrayEquals(new long[] {0, 200, 100, 300}, vibrator.getPattern());
        assertEquals(-1, vibrator.getRepeat());
    }

    /** 64 samples from a stage, as the player pulls them. */
    static short[] block(ByteDigester stage) {
        byte[] block = new byte[128];
        stage.digest(block);
        short[] samples = new short[64];
        for (int n = 0; n < 64; n++) {
            samples[n] = (short) ((block[2 * n] << 8) | (block[2 * n + 1] & 0xff));
        }
        return samples;
    }

    /** A square wave at 0 Hz stays at its top: a constant 16000. */
    static Oscillator constant() {
        Oscillator oscillator = new Oscillator();
        oscillator.waveform = 2;
        return oscillator;
    }

    /**
     * Discards samples - 1 values and returns the next one, so after(e, 11) is the 11th value from
     * now.
     */
    static double after(MotionProfile envelope, int samples) {
        for (int n = 1; n < samples; n++) {
            envelope.nextValue();
        }
        return envelope.nextValue();
    }

    @Test
    public void oscillatorWaveformsAtAQuarterOfTheRate() {
        // At a quarter of 22050 Hz each cycle takes four samples, so eight samples are two cycles
        // repeating one expected row.
        Oscillator oscillator = new Oscillator();
        oscillator.setFrequency(22050 / 4.0);
        // Rows for waveforms 1 to 3: a sine read at quarter turns, a square spending two samples
        // at each level, and a ramp rising 8000 per sample from -16000.
        int[][] expected = {{0, 16000, 0, -16000}, {16000, 16000, -16000, -16000}, {-16000, -8000, 0, 8000}};
        for (int waveform = 1; waveform <= 3; waveform++) {
            oscillator.waveform = waveform;
            short[] samples = block(oscillator);
            for (int n = 0; n < 8; n++) {
                assertEquals(expected[waveform - 1][n % 4], samples[n]);
            }
        }
    }

    @Test
    public void envelopeRisesFallsHoldsAndFadesOut() {
        // 1 ms is 22.05 samples at 22050 Hz; the output peaks at 0.98
        MotionProfile envelope = new MotionProfile();
        envelope.setRampUpDuration(1);
        envelope.setRampDownDuration(1);
        envelope.setTargetLevel(0.5);
        envelope.setFadeOutDuration(1);
        // Before noteOn the envelope gives 0, and the first value after noteOn is still 0.
        assertEquals(0, envelope.nextValue(), 0);
        envelope.noteOn = true;
        assertEquals(0, envelope.nextValue(), 0);
        // The rise adds 0.98 / 22.05 per sample, so ten steps past the first value give 10 / 22.05
        // * 0.98.
        assertEquals(10 / 22.05 * 0.98, after(envelope, 11), 1e-9);
        assertEquals(22 / 22.05 * 0.98, after(envelope, 12), 1e-9);
        // Twelve more values make 22 steps and reach phase 3; the next value is held at the 0.98
        // peak instead of passing it.
        assertEquals(3, envelope.phase);
        assertEquals(0.98, envelope.nextValue(), 1e-9);
        // The fall from the peak to the 0.5 target over 1 ms takes 0.5 / 22.05 per sample, scaled
        // by 0.98.
        assertEquals((1 - 0.5 / 22.05) * 0.98, envelope.nextValue(), 1e-9);
        // Thirty values later it holds the target 0.5 * 0.98 = 0.49 in phase 4.
        assertEquals(0.49, after(envelope, 30), 1e-9);
        assertEquals(4, envelope.phase);
        envelope.noteOff = true;
        // After noteOff the value stays at 0.49 for two more values while entering phase 5; it
        // then falls by 0.5 / 22.05 per sample.
        assertEquals(0.49, after(envelope, 2), 1e-9);
        assertEquals(5, envelope.phase);
        assertEquals((0.5 - 0.5 / 22.05) * 0.98, envelope.nextValue(), 1e-9);
        // Within 30 values it reaches exactly 0 and returns to phase 1.
        assertEquals(0, after(envelope, 30), 0);
        assertEquals(1, envelope.phase);
    }

    @Test
    public void eachStageChangesTheSamplesAsComputedByHand() {
        Amplifier amplifier = new Amplifier();
        amplifier.input = constant();
        amplifier.setAttack(1);
        amplifier.setDecay(1);
        amplifier.setSustain(0.5);
        amplifier.bypassed = false;
        amplifier.envelope.noteOn = true;
        // idle, 23 samples of attack, 23 of decay, then the sustain level
        short[] scaled = block(amplifier);
        assertEquals(0, scaled[0]);
        // Each sample is 16000 times the envelope value, truncated: 16000 * 10 / 22.05 * 0.98 at
        // index 11, the 0.98 peak at index 24, and 16000 * 0.49 = 7840 at the end.
        assertEquals((int) (16000 * 10 / 22.05 * 0.98), scaled[11]);
        assertEquals((int) (16000 * 0.98), scaled[24]);
        assertEquals(7840, scaled[63]);
        amplifier.bypassed = true;
        // Bypassed, the amplifier passes the constant 16000 straight through.
        assertEquals(16000, block(amplifier)[0]);

        SynthFilter filter = new SynthFilter();
        filter.input = constant();
        filter.cutoff = 0.5;
        filter.applyCutoff();
        // A new filter is bypassed and passes the input unchanged.
        assertEquals(16000, block(filter)[0]);
        filter.bypassed = false;
        // 20 Hz * 2^(8 * 0.5) = 320 Hz: f = 2 sin(pi 320 / 22050) = 0.091153; the low output is 0, then 16000 f^2
        short[] low = block(filter);
        assertEquals(0, low[0]);
        // 16000 * 0.091153^2 = 132.9, which truncates to 132.
        assertEquals(132, low[1]);
        // A square at half the sample rate has a two-sample period; after 20 blocks (1280
        // samples), the low-pass output stays within 100 of zero.
        Oscillator nyquist = constant();
        nyquist.setFrequency(22050 / 2.0);
        filter.input = nyquist;
        assertTrue(Math.abs(after(filter, 20)) < 100);

        Phaser phaser = new Phaser();
        phaser.input = constant();
        phaser.setStages(1);
        phaser.setDepth(100);
        // Bypassed by default, the phaser returns the input.
        assertEquals(16000, block(phaser)[0]);
        phaser.bypassed = false;
        // LFO at 0: corner (440 + 580) / 11025, coefficient (1 - corner) / (1 + corner) = 0.830635
        assertEquals(2709, block(phaser)[0]);

        EchoEffect delay = new EchoEffect();
        delay.nextFilter = constant();
        delay.setDelay(1);
        // Bypassed by default, the echo returns its source.
        assertEquals(16000, block(delay)[0]);
        delay.bypassed = false;
        // half dry at 0.95 first, the echo after 22 samples, its 10 % feedback after 44
        short[] echo = block(delay);
        // The dry part is 16000 * 0.5 * 0.95 = 7600. At 22 the echo adds another 7600 for 15200,
        // and at 44 the 10 % feedback of 7600 adds 760 for 15960.
        assertEquals(7600, echo[21]);
        assertEquals(15200, echo[22]);
        assertEquals(15960, echo[44]);
    }

    /**
     * Pulls blocks - 1 blocks and returns the first sample of the next one.
     */
    static short after(ByteDigester stage, int blocks) {
        for (int n = 1; n < blocks; n++) {
            block(stage);
        }
        return block(stage)[0];
    }

    @Test
    public void sequencerTunesNotesAndScalesByTheMasterVolume() throws Exception {
        Oscillator oscillator = constant();
        Amplifier amplifier = new Amplifier();
        amplifier.input = oscillator;
        // MIDI notes 69, 81 and 60 must tune the oscillator to 440, 880 and 261.63 Hz.
        Sequencer sequencer = new Sequencer(oscillator, amplifier, new SynthFilter(),
                new NoteEvent[] {new NoteEvent(69, 1), new NoteEvent(81, 1), new NoteEvent(60, 1)});
        // play() runs on its own thread while this thread pulls blocks from the sequencer until
        // that thread ends; an interrupt sets the flag again.
        Thread play = new Thread(() -> {
            try {
                sequencer.play();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        play.start();
        List<Long> tuned = new ArrayList<>(Arrays.asList(0L));
        while (play.isAlive()) {
            // phaseStep * 22050 is the frequency in Hz; multiplying by 100 and rounding keeps two
            // decimals, and each change is recorded once after the starting 0.
            long hertz = Math.round(oscillator.phaseStep * 22050 * 100);
            if (hertz != tuned.get(tuned.size() - 1)) {
                tuned.add(hertz);
            }
            sequencer.digest(new byte[128]);
        }
        assertEquals(Arrays.asList(0L, 44000L, 88000L, 26163L), tuned);
        // Sequencer.volume is static: 16/32 halves the constant 16000 to 8000, and the finally
        // block restores 1 so later tests are unaffected.
        Sequencer.volume = 16 / 32f;
        sequencer.effect = constant();
        try {
            assertEquals(8000, block(sequencer)[0]);
        } finally {
            Sequencer.volume = 1;
        }
    }
}
