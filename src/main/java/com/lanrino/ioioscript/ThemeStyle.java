package com.lanrino.ioioscript;

/**
 * The look of the app's controls and dialogs. Colours are longs where -1 means unset; the script
 * sets the fields through the bridge.
 */
public class ThemeStyle {
    /** Colour adjustments that the controls hand to ColorMatrices. */
    public static class ColorAdjust {
        public int red, green, blue, alpha;
        public int primary, brightness, hue, saturation;
    }

    /** A custom button background: mode, fill, alpha, outline and corner radius. */
    public static class CustomBackground {
        public int mode;
        public long color = -1;
        public float alpha = 1;
        public long lineColor = -1;
        public int lineWidth;
        public float radius;
    }

    /** The theme's tint: a colour and the adjustments of dialog titles. */
    public static class ThemeTint {
        public long color = -1;
        public int saturation, contrast, hue, brightness;
    }

    public String dialogOptions;
    public String progressOptions;
    public long progressColor = -1;
    public long textColor = -1;
    public long backColor = -1;
    public boolean dimBehind = true;
    public boolean squareCorners;
    public float cornerRadius = 8;

    public String buttonOptions;
    public long buttonTextColor = -1;
    public CustomBackground buttonBackground;
    public float[] buttonPadding;
    public String buttonPaddingUnits = "dip";
    public long dialogTextColor = -1;
    public boolean highDisabledAlpha;
    public ColorAdjust colorAdjust;

    public String checkBoxOptions;
    public long checkBoxTextColor = -1;
    public long checkBoxTint = -1;
    public boolean holoTheme;
    public boolean holoCheckBox;
    public boolean useSystemStyle;
    public boolean useSystemSeekBar;
    public ThemeTint tint;
    public boolean tintButtons;
    public long accentColor = -1;
    public long listBackColor = -1;
    public long listTextColor = -1;

    public float titleHeight = 48;
    public String titleHeightUnits = "dip";
    public float titleTextSize = 20;
    public String titleTextSizeUnits = "dip";
    public long titleTextColor = -1;
    public long titleDividerColor = -1;
    public float dimAmount = -1;
    public String dimColor;
    public String backImage;
    public String backImageOptions;
}
