package unnamed;

/**
 * Synth resonant low-pass filter (a state-variable filter) whose cutoff an envelope sweeps upward:
 * attack, hold at the peak, decay to the sustain level, release.
 */
public class SynthFilter implements ByteDigester {
    public ByteDigester input;
    public MotionProfile envelope = new MotionProfile();
    public boolean bypassed = true;
    // cutoff from 0 to 1 spans 8 octaves above 20 Hz; amount is the envelope's sweep in octaves
    public double cutoff;
    public double baseOctaves;
    public double amount;
    public int holdSamples;
    public int heldSamples;
    public double low;
    public double band;

    public void setAttack(int ms) {
        envelope.setRampUpDuration(ms);
    }

    public void setHold(int ms) {
        holdSamples = (int) (ms * 22.05);
    }

    public void setSustain(double level) {
        envelope.setTargetLevel(level);
    }

    public void setDecay(int ms) {
        envelope.setRampDownDuration(ms);
    }

    public void setRelease(double ms) {
        envelope.setFadeOutDuration((int) ms);
    }

    public void setAmount(double octaves) {
        amount = octaves;
    }

    public void applyCutoff() {
        baseOctaves = 8.0 * Math.max(0.0, Math.min(1.0, cutoff));
    }

    @Override
    public int digest(byte[] block) {
        input.digest(block);
        for (int pos = 0; pos < 128; pos += 2) {
            double level;
            // The envelope enters its decay (phase 3) at step 0; the peak is held there first.
            if (envelope.phase == 3 && envelope.stepIndex == 0 && heldSamples < holdSamples) {
                heldSamples++;
                level = 0.98;
            } else {
                if (envelope.phase != 3) heldSamples = 0;
                level = envelope.nextValue();
            }
            if (bypassed) continue;
            double frequency = 20.0 * Math.pow(2.0, Math.min(baseOctaves + amount * level, 8.0));
            double f = 2.0 * Math.sin(Math.PI * frequency / 22050.0);
            double in = (short) ((block[pos] << 8) | (block[pos + 1] & 0xff));
            // Chamberlin state-variable filter, damping 0.5 (resonance Q = 2)
            low += f * band;
            band += f * (in - low - 0.5 * band);
            int sample = (int) Math.max(-32768.0, Math.min(32767.0, low));
            block[pos] = (byte) (sample >> 8);
            block[pos + 1] = (byte) sample;
        }
        return 128;
    }
}
