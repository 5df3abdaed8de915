/*
 * Builds a synthesizer chain for scripts and exposes setters for its stages. The constructor picks
 * player's source by synthType: a type containing "signal" plays the bare oscillator. Any other
 * type chains oscillator, filter, amplifier and phaser, with delay taking phaser as its
 * nextFilter, all driven by a Sequencer. The words vcf, phaser and delay in synthType clear
 * bypassed on those stages. The note and tone methods start the player, run the sequencer on a new
 * thread and return at once; they do nothing when sequencer is null, as it is for the signal type.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

public class SynthClient implements IBase{
	public SynthPlayer player = new SynthPlayer();
	public SynthFilter filter = new SynthFilter();
	public Phaser phaser = new Phaser();
	public EchoEffect delay = new EchoEffect();
	public Amplifier amplifier = new Amplifier();
	public Oscillator oscillator = new Oscillator();
	/**
	 * Stays null for the signal type, which makes playSequence, playNote and playTone do nothing.
	 */
	public Sequencer sequencer;
	public IEvent eventListener;

	public SynthClient(Context context, IEvent eventListener, String synthType) {
		if (CardViewImpl.logEnabled) Log.d("Nxt", "Creating Synth client object");
		String lcSynthType = synthType.toLowerCase();

		this.eventListener = eventListener;

		ByteDigester synth;
		// Substring match on the lowercased type, so e.g. "Signal" and "mysignal" both match.
		if (lcSynthType.indexOf("signal") > -1) {
			oscillator.setFrequency(440.0);
			oscillator.waveform = 1;
			synth = oscillator;
		} else {
			oscillator.setFrequency(440.0);
			oscillator.waveform = 1;
			filter.input = oscillator;
			filter.setAttack(1000);
			filter.setHold(100);
			filter.setSustain(0.5);
			filter.setDecay(1000);
			filter.setRelease(1000.0);
			// applyCutoff follows each cutoff change, here and in setFilterCutoff and
			// configureFilterEnvelope.
			filter.cutoff = 0.85;
			filter.applyCutoff();
			filter.setAmount(2.0);
			
			if (lcSynthType.indexOf("vcf") > -1)
				filter.bypassed = false;

			amplifier.input = filter;
			amplifier.setAttack(1);
			amplifier.setDecay(100);
			amplifier.setSustain(0.25);
			amplifier.setRelease(1000);
			amplifier.bypassed = false;

			phaser.input = amplifier;
			phaser.setRate(60.0);
			phaser.setFeedback(2.0);
			phaser.setStages(7);
			phaser.setDepth(50.0);
			if (lcSynthType.indexOf("phaser") > -1)
				phaser.bypassed = false;

			// The delay is linked through nextFilter rather than input and is attached below as
			// the sequencer's effect, not given to player directly.
			delay.nextFilter = phaser;
			delay.setDelay(250);
			delay.setFeedback(10.0);
			if (lcSynthType.indexOf("delay") > -1)
				delay.bypassed = false;

			// A one-note starting sequence, note 72 with duration 1; playSequence and playNote
			// replace it.
			NoteEvent[] seq = { new NoteEvent(72, 1) };
			sequencer = new Sequencer(
				oscillator,
				amplifier,
				filter,
				seq
			);
			sequencer.effect = delay;
			synth = sequencer;
		}
		// Both branches end here, so player always gets a source.
		player.source = synth;
	}

	@Override
	public void SetId(String id) {}

	public void setFilterCutoff(float cutoff) {
		filter.cutoff = cutoff;
		filter.applyCutoff();
	}

	/**
	 * Maps a 0 to 1 level per channel to 1 - log(1000 - 1000v)/log(1000): 0 gives 0, 0.5 gives
	 * about 0.10 and 0.9 gives about 0.33.
	 */
	public void setVolume(float volumeL, float volumeR) {
		// logarithmic volume curve
		float left = (float) (Math.log(1000.0f - volumeL * 1000.0f) / Math.log(1000.0));
		float right = (float) (Math.log(1000.0f - volumeR * 1000.0f) / Math.log(1000.0));
		player.track.setStereoVolume(1.0f - left, 1.0f - right);
	}

	/**
	 * The first match wins, in the order square, saw, white; anything else falls back to waveform
	 * 1, the constructor's value.
	 */
	public void setWaveform(String waveType) {
		String lcWaveType = waveType.toLowerCase();
		
		if (lcWaveType.indexOf("square") > -1)
			oscillator.waveform = 2;
		else if (lcWaveType.indexOf("saw") > -1)
			oscillator.waveform = 3;
		else if (lcWaveType.indexOf("white") > -1)
			oscillator.waveform = 4;
		else
			oscillator.waveform = 1;
	}

	public void pause() {
		player.track.pause();
	}

	/**
	 * Expects comma-separated note:duration pairs, e.g. "60:1,64:2" gives NoteEvents (60,1) and
	 * (64,2). A pair without a colon throws ArrayIndexOutOfBoundsException at parts[1].
	 */
	public void playSequence(String sequence) {
		if (sequencer == null)
			return;

		String[] notes = sequence.split(",");
		NoteEvent[] seq = new NoteEvent[notes.length];
		for (int i = 0; i < notes.length; i++) {
			String[] parts = notes[i].split(":");

			if (CardViewImpl.logEnabled) Log.d("Nxt", "Note:" + ScriptUtils.parseRoundedInt(parts[0]) + " Dur:" + ScriptUtils.parseRoundedInt(parts[1]));
			seq[i] = new NoteEvent(ScriptUtils.parseRoundedInt(parts[0]), ScriptUtils.parseRoundedInt(parts[1]));
		}
		sequencer.notes = seq;

		// The oscillator frequency is zeroed before the player starts; the sequencer thread then
		// plays the notes.
		oscillator.setFrequency(0.0);

		player.start();
		// play runs on its own thread so the caller returns at once; any exception it throws is
		// only logged.
		Thread t = new Thread(new Runnable() { @Override public void run() {
			try {
				sequencer.play();
			} catch (Exception e) {
				if (CardViewImpl.logEnabled) Log.d("Nxt", "PlayNote failed: " + e.toString());
			}
		} });
		t.start();
	}

	/**
	 * Works like playSequence with a single note of fixed duration 2.
	 */
	public void playNote(String note) {
		if (sequencer == null)
			return;

		NoteEvent[] seq = { new NoteEvent(ScriptUtils.parseRoundedInt(note), 2) };
		sequencer.notes = seq;

		oscillator.setFrequency(0.0);

		player.start();
		Thread t = new Thread(new Runnable() { @Override public void run() {
			try {
				sequencer.play();
			} catch (Exception e) {
				if (CardViewImpl.logEnabled) Log.d("Nxt", "PlayNote failed: " + e.toString());
			}
		} });
		t.start();
	}

	public void setDelayEnabled(boolean enabled) {
		delay.bypassed = !enabled;
	}

	/**
	 * Sets a static field, so it applies to every Sequencer; e.g. 16 gives 0.5.
	 */
	public void setMasterVolume(float volume) {
		Sequencer.volume = volume / 32.0f;
	}

	public void setPhaserEnabled(boolean enabled) {
		phaser.bypassed = !enabled;
	}

	public void setAmplifierEnabled(boolean enabled) {
		amplifier.bypassed = !enabled;
	}

	/**
	 * Applies the settings in the constructor's order, with applyCutoff after the cutoff is set.
	 */
	public void configureFilterEnvelope(int attack, int hold, float sustain, int decay, int release, float cutoff, float amount) {
		filter.setAttack(attack);
		filter.setHold(hold);
		filter.setSustain(sustain);
		filter.setDecay(decay);
		filter.setRelease(release);
		filter.cutoff = cutoff;
		filter.applyCutoff();
		filter.setAmount(amount);
	}

	public void setFilterEnabled(boolean enabled) {
		filter.bypassed = !enabled;
	}

	public void setFilterDecay(int decay) {
		filter.setDecay(decay);
	}

	public void setFilterSustain(float sustain) {
		filter.setSustain(sustain);
	}

	/**
	 * Starts the player without touching the sequencer.
	 */
	public void play() {
		player.start();
	}

	/**
	 * The thread sets the pitch and note-on flags, then polls every 2 ms until remainingBuffers
	 * reaches zero, then sets note-off; duration is in milliseconds.
	 */
	public void playTone(final float frequency, final int duration) {
		if (sequencer == null)
			return;

		oscillator.setFrequency(0.0);

		player.start();
		Thread t = new Thread(new Runnable() { @Override public void run() {
			try {
				Sequencer seq = sequencer;
				seq.oscillator.setFrequency(frequency);
				MotionProfile ampEnvelope = seq.ampEnvelope;
				if (ampEnvelope != null)
					ampEnvelope.noteOn = true;
				MotionProfile filterEnvelope = seq.filterEnvelope;
				if (filterEnvelope != null)
					filterEnvelope.noteOn = true;

				// the tone length counted in playback steps of about 2.9 ms
				seq.remainingBuffers = (int) Math.round(duration / 1000.0f / 0.0029024943310657597);
				while (seq.remainingBuffers > 0) {
					try {
						Thread.sleep(2L);
					} catch (Exception e) {}
				}

				// Once the count runs out, both envelopes are released; null envelopes are
				// skipped.
				ampEnvelope = seq.ampEnvelope;
				if (ampEnvelope != null)
					ampEnvelope.noteOff = true;
				filterEnvelope = seq.filterEnvelope;
				if (filterEnvelope != null)
					filterEnvelope.noteOff = true;
			} catch (Exception e) {
				if (CardViewImpl.logEnabled) Log.d("Nxt", "PlayTone failed: " + e.toString());
			}
		} });
		t.start();
	}

	public void setDelayTime(int delay) {
		this.delay.setDelay(delay);
	}

	public void setDelayFeedback(float feedback) {
		// Scaled by 100, so 0.1 gives 10.0, the constructor's value.
		this.delay.setFeedback(feedback * 100);
	}

	public void setOscillatorFrequency(float frequency) {
		oscillator.setFrequency(frequency);
	}

	/**
	 * Rate and depth are scaled by 100, so 0.6 and 0.5 give the constructor's 60 and 50; feedback
	 * and stages pass through unscaled.
	 */
	public void configurePhaser(float rate, float feedback, int stages, float depth) {
		phaser.setRate(rate * 100);
		phaser.setFeedback(feedback);
		phaser.setStages(stages);
		phaser.setDepth(depth * 100);
	}

	public void setPhaserRate(float rate) {
		phaser.setRate(rate * 100);
	}

	public void setPhaserDepth(float depth) {
		phaser.setDepth(depth * 100);
	}

	public void setPhaserStages(int stages) {
		phaser.setStages(stages);	
	}

	public void setPhaserFeedback(float feedback) {
		phaser.setFeedback(feedback);
	}

	public void configureAmplifierEnvelope(int attack, int decay, float sustain, int release) {
		amplifier.setAttack(attack);
		amplifier.setDecay(decay);
		amplifier.setSustain(sustain);
		amplifier.setRelease(release);
	}

	public void setAmplifierAttack(int attack) {
		amplifier.setAttack(attack);
	}

	public void setAmplifierDecay(int decay) {
		amplifier.setDecay(decay);
	}

	public void setAmplifierRelease(int release) {
		amplifier.setRelease(release);
	}

	public void setAmplifierSustain(float sustain) {
		amplifier.setSustain(sustain);
	}

	public void setFilterAttack(int attack) {
		filter.setAttack(attack);
	}

	public void setFilterRelease(int release) {
		filter.setRelease(release);
	}

	public void setFilterHold(int hold) {
		filter.setHold(hold);
	}

	public void setFilterAmount(float amount) {
		filter.setAmount(amount);
	}
}
