package unnamed;

import java.util.Random;

/** Synth tone source: 64-sample blocks of 16-bit big-endian audio at 22050 Hz (1 sine, 2 square, 3 saw, 4 white noise). */
public class Oscillator implements ByteDigester {
    public int waveform = 1;
    // position within the current cycle (0..1) and its advance per sample
    public double phase;
    public double phaseStep;
    public Random noise = new Random();

    public void setFrequency(double frequency) {
        phaseStep = frequency / 22050.0;
    }

    @Override
    public int digest(byte[] block) {
        for (int pos = 0; pos < 128; pos += 2) {
            double value;
            switch (waveform) {
                case 2: value = phase < 0.5 ? 1.0 : -1.0; break;
                case 3: value = 2.0 * phase - 1.0; break;
                case 4: value = 2.0 * noise.nextDouble() - 1.0; break;
                default: value = Math.sin(2.0 * Math.PI * phase);
            }
            phase = (phase + phaseStep) % 1.0;
            // half of full scale leaves headroom for the filter's resonance and the phaser's sum
            int sample = (int) (value * 16000.0);
            block[pos] = (byte) (sample >> 8);
            block[pos + 1] = (byte) sample;
        }
        return 128;
    }
}
