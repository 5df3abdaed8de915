package unnamed;

/** One step of a synth sequence: a MIDI note number held for a number of sequencer steps. */
public class NoteEvent {
    public int note;
    public int duration;

    public NoteEvent(int note, int duration) {
        this.note = note;
        this.duration = duration;
    }
}
