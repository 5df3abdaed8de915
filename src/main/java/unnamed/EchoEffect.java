/*
 * Applies an echo in place to blocks of 16-bit big-endian audio samples, after first handing the
 * block to nextFilter, which must be set beforehand. A circular buffer of 66150 samples holds past
 * values; readPos trails writePos by the delay from setDelay, and the feedback level scales how
 * much delayed signal is written back. Samples pass unchanged while bypassed is true, its initial
 * value.
 */
package unnamed;

public class EchoEffect implements ByteDigester {
    public double mixLevel;
    public ByteDigester nextFilter;
    // Three seconds of 16-bit samples at 22050 Hz.
    public short[] delayBuffer = new short[66150];
    public int readPos = 0;
    public int writePos = 0;
    public boolean bypassed = true;
    public double delayMix = 50.0d;

    public EchoEffect() {
        setDelay(50);
        setFeedback(10.0d);
    }

    @Override
    public int digest(byte[] data) {
        this.nextFilter.digest(data);
        int pos = 0;
        // 64 big-endian 16-bit samples per block.
        for (int n = 0; n < 64; n++) {
            int low = pos + 1;
            // Masking the low byte with 0xff stops its sign extension before it is added to the
            // shifted high byte.
            short sample = (short) ((data[pos] << 8) + (data[low] & 0xff));
            if (!this.bypassed) {
                short delayed = this.delayBuffer[this.readPos];
                double mix = this.delayMix;
                double dry = sample;
                double wet = delayed;
                // Input plus the feedback-scaled delayed sample is written back, so echoes repeat
                // and decay; with mixLevel 10, a delayed 1000 adds 100.
                this.delayBuffer[this.writePos] = (short) (wet * this.mixLevel / 100.0d + dry);
                this.readPos = (this.readPos + 1) % 66150;
                this.writePos = (this.writePos + 1) % 66150;
                // Blends wet and dry by delayMix percent, then scales by 0.95: at mix 50, dry 1000
                // and wet 200 give 600, then 570.
                sample = (short) ((short) (mix * wet / 100.0d + (100.0d - mix) * dry / 100.0d) * 0.95d);
            }
            data[pos] = (byte) (sample >> 8);
            data[low] = (byte) (sample & 255);
            pos = low + 1;
        }
        // Reports 128 bytes processed (64 samples of 2 bytes), so data must hold at least 128
        // bytes.
        return 128;
    }

    public void setDelay(int ms) {
        if (ms < 1) {
            ms = 1;
        }
        // The delay is clamped to 1..2000 ms; 50 ms gives 1102 samples, placing readPos 1102 slots
        // behind writePos, wrapped when it goes below zero.
        int samples = (int) ((ms > 2000 ? 2000 : ms) * 0.001d * 22050.0d);
        int start = this.writePos - samples;
        this.readPos = start;
        if (start < 0) {
            this.readPos = start + 66150;
        }
    }

    public void setFeedback(double feedback) {
        if (feedback < 0.0d) {
            feedback = 0.0d;
        }
        this.mixLevel = feedback > 100.0d ? 100.0d : feedback;
    }
}
