package unnamed;

/**
 * Sample-stepped envelope. Each nextValue() call advances one sample of 1/22050 s.
 */
public class MotionProfile {

    public boolean released = false;
    public boolean triggered = false;
    public int stepIndex = 0;
    public int phase = 1;
    public double targetLevel = 0;
    public int rampUpSteps;
    public double rampUpStep;
    public int rampDownSteps;
    public double rampDownStep;
    public int holdSteps;
    public double holdStep;
    public int rampDownDuration;
    public int holdDuration;

    public double nextValue() {
        double value = 0.0;

        // Phases 1..5: idle, ramp up, ramp down, hold at target level, fade out
        switch(EnumUtil.ordinal(phase)) {


    case 0:
                triggered = false;
                if (released) {
                    // if we get released goto attack
                    released = false;
                    phase = 2;
                    stepIndex = 0;
                }
                break;
    case 1:
                if (released) {
                    phase = 1;
                } else if (triggered) {
                    // if we get triggered start fading out
                    triggered = false;
                    phase = 5;
                    stepIndex = 0;
                } else {
                    // Linear rise. At 10 ms: numSteps = 220.5, rampUpSteps = 220, step about
                    // 0.004535, so the last value is about 0.998 rather than 1.0.
                    value = stepIndex * rampUpStep;
                    if (stepIndex < rampUpSteps) {
                        stepIndex++;
                    } else {
                        phase = 3;
                        stepIndex = 0;
                    }
                }
                break;
    case 2:
                if (released) {
                    phase = 1;
                } else if (triggered) {
                    // if we get triggered start fading out
                    triggered = false;
                    phase = 5;
                    stepIndex = 0;
                } else {
                    // Falls from 1.0 toward targetLevel, because rampDownStep was derived from (1
                    // - targetLevel).
                    value = 1.0 - (stepIndex * rampDownStep);
                    if (stepIndex < rampDownSteps) {
                        stepIndex++;
                    } else {
                        phase = 4;
                    }
                }
                break;
    case 3:
                if (released) {
                    phase = 1;
                } else {
                    value = targetLevel;
                    if (triggered) {
                        triggered = false;
                        phase = 5;
                        stepIndex = 0;
                    }
                }
                break;
    case 4:
                if (released) {
                    phase = 1;
                } else {
                    value = targetLevel - (stepIndex * holdStep);
                    // Clamped so rounding past the last step never gives a negative level.
                    value = (value < 0.0) ? 0.0 : value;
                    if (stepIndex < holdSteps) {
                        stepIndex++;
                    } else {
                        phase = 1;
                    }
                }
                break;
    }

        // The peak output is 0.98, never full scale.
        return value * 0.98;
    }

    // 4.5351473922902495e-05 is the length of one sample at 22050 Hz
    public void setRampUpDuration(int duration) {
        // Durations are clamped to 1..5000 ms; 5000 ms gives 110250 steps.
        duration = (duration < 1) ? 1 : duration;
        duration = (duration > 5000) ? 5000 : duration;
        // Milliseconds to samples: seconds divided by one sample length, e.g. 1 ms gives 22.05
        // steps.
        double numSteps = ( 0.001 * duration) / 4.5351473922902495e-05;
        rampUpSteps = (int) numSteps;
        rampUpStep = 1.0 / numSteps;
    }

    public void setRampDownDuration(int duration) {
        duration = (duration < 1) ? 1 : duration;
        duration = (duration > 5000) ? 5000 : duration;
        rampDownDuration = duration;
        double numSteps = ((0.001 * duration) / 4.5351473922902495e-05) ;
        rampDownSteps = (int) numSteps;
        // Depends on targetLevel, so it must be recomputed whenever the level changes.
        rampDownStep = (1.0 - targetLevel) / numSteps;
    }

    public void setHoldDuration(int duration) {
        duration = (duration < 1) ? 1 : duration;
        duration = (duration > 5000) ? 5000 : duration;
        holdDuration = duration;
        double numSteps = ((0.001 * duration) / 4.5351473922902495e-05);
        holdSteps = (int) numSteps;
        holdStep = targetLevel / numSteps;
    }

    public void setTargetLevel(double level) {
        level = (level < 0.0) ? 0.0 : level;
        targetLevel = (level > 1.0) ? 1.0 : level;
        // Ensure that ramp steps get properly updated
        setRampDownDuration(rampDownDuration);
        setHoldDuration(holdDuration);
    }
}
