package unnamed;

/** Synth volume stage: scales its input by an ADSR envelope, or passes it through while bypassed. */
public class Amplifier implements ByteDigester {
    public ByteDigester input;
    public MotionProfile envelope = new MotionProfile();
    public boolean bypassed = true;

    public void setAttack(int ms) {
        envelope.setRampUpDuration(ms);
    }

    public void setDecay(int ms) {
        envelope.setRampDownDuration(ms);
    }

    public void setSustain(double level) {
        envelope.setTargetLevel(level);
    }

    public void setRelease(int ms) {
        envelope.setFadeOutDuration(ms);
    }

    @Override
    public int digest(byte[] block) {
        input.digest(block);
        for (int pos = 0; pos < 128; pos += 2) {
            // The envelope advances even while bypassed, so note on/off flags never pile up.
            double gain = envelope.nextValue();
            if (!bypassed) {
                int sample = (int) (((short) ((block[pos] << 8) | (block[pos + 1] & 0xff))) * gain);
                block[pos] = (byte) (sample >> 8);
                block[pos + 1] = (byte) sample;
            }
        }
        return 128;
    }
}
