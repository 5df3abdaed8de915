package unnamed;

/**
 * Plays a list of notes through the synth chain: sets the oscillator's pitch, opens and closes the
 * amplifier and filter envelopes, and counts the blocks the player pulls to time each note.
 */
public class Sequencer implements ByteDigester {
    // master gain shared by every synth
    public static float volume = 1.0f;
    public Oscillator oscillator;
    public MotionProfile ampEnvelope;
    public MotionProfile filterEnvelope;
    public NoteEvent[] notes;
    // the chain's last stage; the amplifier until an effect is put after it
    public ByteDigester effect;
    // blocks of 64 samples still to play of the current note, counted down as the player pulls them
    public volatile int remainingBuffers;

    public Sequencer(Oscillator oscillator, Amplifier amplifier, SynthFilter filter, NoteEvent[] notes) {
        this.oscillator = oscillator;
        this.ampEnvelope = amplifier.envelope;
        this.filterEnvelope = filter.envelope;
        this.notes = notes;
        this.effect = amplifier;
    }

    @Override
    public int digest(byte[] block) {
        effect.digest(block);
        for (int pos = 0; pos < 128; pos += 2) {
            int sample = (int) Math.max(-32768.0f, Math.min(32767.0f, ((short) ((block[pos] << 8) | (block[pos + 1] & 0xff))) * volume));
            block[pos] = (byte) (sample >> 8);
            block[pos + 1] = (byte) sample;
        }
        if (remainingBuffers > 0) remainingBuffers--;
        return 128;
    }

    /** Plays the notes one after another and returns when the last one is released. */
    public void play() throws InterruptedException {
        NoteEvent[] sequence = notes;
        for (NoteEvent event : sequence) {
            // MIDI note 69 is A4 = 440 Hz
            oscillator.setFrequency(440.0 * Math.pow(2.0, (event.note - 69) / 12.0));
            ampEnvelope.noteOn = true;
            filterEnvelope.noteOn = true;
            // a step is an eighth note at 120 beats per minute (0.25 s), in blocks of 64/22050 s
            remainingBuffers = (int) Math.round(event.duration * 0.25 / 0.0029024943310657597);
            while (remainingBuffers > 0) {
                Thread.sleep(2L);
            }
            ampEnvelope.noteOff = true;
            filterEnvelope.noteOff = true;
        }
    }
}
