/*
 * Builds a single ColorMatrix from four adjustments applied in the order hue, saturation,
 * brightness, contrast. Each input is clamped to its range, and each step is post-concatenated so
 * it acts on the colours the earlier steps produced. The hue step rotates colours round the grey
 * axis, weighted by luminance coefficients.
 */
package unnamed;

import android.graphics.ColorMatrix;

/**
 * Colour-adjust matrices for colour filters. adjust(hue, saturation, brightness, contrast): hue
 * turns colours by -180..180 degrees; saturation, brightness and contrast go from -100 to 100.
 * 0 leaves a value unchanged.
 */
public final class ColorMatrices {
    /**
     * Luminance weights of red, green and blue; they sum to 1 and are used by hueMatrix.
     */
    private static final float LUM_R = 0.213f;
    private static final float LUM_G = 0.715f;
    private static final float LUM_B = 0.072f;

    private ColorMatrices() {
    }

    public static ColorMatrix adjust(int hue, int saturation, int brightness, int contrast) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.postConcat(hueMatrix(clamp(hue, 180)));
        ColorMatrix sat = new ColorMatrix();
        // A saturation of -100 gives a factor of 0 (greyscale), 0 gives 1 (unchanged) and 100
        // gives 2.
        sat.setSaturation(1f + clamp(saturation, 100) / 100f);
        matrix.postConcat(sat);
        // Brightness adds the same offset to each channel: 50 gives 127.5 and -100 gives -255.
        float offset = clamp(brightness, 100) * 255f / 100f;
        matrix.postConcat(new ColorMatrix(new float[]{
                1, 0, 0, 0, offset,
                0, 1, 0, 0, offset,
                0, 0, 1, 0, offset,
                0, 0, 0, 1, 0}));
        float scale = 1f + clamp(contrast, 100) / 100f;
        // Contrast scales about mid-grey 128: at 50 the scale is 1.5 and the shift is -64, so 128
        // stays 128 and 200 becomes 236.
        float shift = 128f * (1f - scale);
        matrix.postConcat(new ColorMatrix(new float[]{
                scale, 0, 0, 0, shift,
                0, scale, 0, 0, shift,
                0, 0, scale, 0, shift,
                0, 0, 0, 1, 0}));
        return matrix;
    }

    private static int clamp(int value, int limit) {
        // For example, clamp(250, 180) is 180 and clamp(-300, 180) is -180.
        return Math.max(-limit, Math.min(limit, value));
    }

    /** Turns colours round the hue circle while keeping their luminance. */
    private static ColorMatrix hueMatrix(float degrees) {
        double angle = Math.toRadians(degrees);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        return new ColorMatrix(new float[]{
                LUM_R + cos * (1 - LUM_R) + sin * -LUM_R, LUM_G + cos * -LUM_G + sin * -LUM_G,
                LUM_B + cos * -LUM_B + sin * (1 - LUM_B), 0, 0,
                LUM_R + cos * -LUM_R + sin * 0.143f, LUM_G + cos * (1 - LUM_G) + sin * 0.140f,
                LUM_B + cos * -LUM_B + sin * -0.283f, 0, 0,
                LUM_R + cos * -LUM_R + sin * -(1 - LUM_R), LUM_G + cos * -LUM_G + sin * LUM_G,
                LUM_B + cos * (1 - LUM_B) + sin * LUM_B, 0, 0,
                0, 0, 0, 1, 0});
    }
}
