package unnamed;

/**
 * Synth phaser: a chain of first-order all-pass stages whose corner an LFO sweeps between 440 and
 * 1600 Hz, with feedback, mixed back onto the dry signal.
 */
public class Phaser implements ByteDigester {
    public ByteDigester input;
    public boolean bypassed = true;
    // rate in hundredths of a hertz; feedback and depth in percent
    public double lfoStep;
    public double lfoPhase;
    public double feedback;
    public double depth;
    public double[] stageMemory = new double[0];
    public double lastOutput;

    public void setRate(double rate) {
        lfoStep = 2.0 * Math.PI * rate / 100.0 / 22050.0;
    }

    public void setFeedback(double feedback) {
        // just below 100 % so the loop stays stable
        this.feedback = Math.max(0.0, Math.min(feedback, 99.0)) / 100.0;
    }

    public void setStages(int stages) {
        stageMemory = new double[stages];
    }

    public void setDepth(double depth) {
        this.depth = Math.max(0.0, Math.min(depth, 100.0)) / 100.0;
    }

    @Override
    public int digest(byte[] block) {
        input.digest(block);
        if (bypassed) return 128;
        for (int pos = 0; pos < 128; pos += 2) {
            double in = (short) ((block[pos] << 8) | (block[pos + 1] & 0xff));
            double corner = (440.0 + 1160.0 * (Math.sin(lfoPhase) + 1.0) / 2.0) / 11025.0;
            lfoPhase = (lfoPhase + lfoStep) % (2.0 * Math.PI);
            double coefficient = (1.0 - corner) / (1.0 + corner);
            double wet = in + lastOutput * feedback;
            for (int n = 0; n < stageMemory.length; n++) {
                double out = wet * -coefficient + stageMemory[n];
                stageMemory[n] = out * coefficient + wet;
                wet = out;
            }
            lastOutput = wet;
            int sample = (int) Math.max(-32768.0, Math.min(32767.0, in + wet * depth));
            block[pos] = (byte) (sample >> 8);
            block[pos + 1] = (byte) sample;
        }
        return 128;
    }
}
