/*
 * Produces one envelope value per call to nextValue, moving through idle, ramp up, ramp down to
 * the target level, hold and fade out. noteOn and noteOff are set from outside and consumed by the
 * state machine. The setters turn millisecond durations into step counts and step sizes at one
 * step per sample of 22050 Hz. setTargetLevel recomputes the ramp-down and fade-out steps because
 * both depend on the level.
 */
package unnamed;

public class MotionProfile {

    public boolean noteOn = false;
    public boolean noteOff = false;
    public int stepIndex = 0;
    /**
     * Starts at 1, the value the fade-out returns to and the one a pending noteOn sets in the
     * active cases.
     */
    public int phase = 1;
    public double targetLevel = 0;
    public int rampUpSteps;
    public double rampUpStep;
    public int rampDownSteps;
    public double rampDownStep;
    public int fadeOutSteps;
    public double fadeOutStep;
    public int rampDownDuration;
    public int fadeOutDuration;

    public double nextValue() {
        double value = 0.0;

        // Phases 1..5: idle, ramp up, ramp down, hold at target level, fade out
        switch(EnumUtil.ordinal(phase)) {


    // Idle: the output is 0; a noteOn is cleared here and starts the ramp up with stepIndex reset,
    // and a pending noteOff is dropped.
    case 0:
                noteOff = false;
                if (noteOn) {
                    // if a note goes on goto attack
                    noteOn = false;
                    phase = 2;
                    stepIndex = 0;
                }
                break;
    case 1:
                // In each active case a pending noteOn sets phase 1 and the call returns 0; noteOn
                // is only cleared in the idle case.
                if (noteOn) {
                    phase = 1;
                } else if (noteOff) {
                    // if the note goes off start fading out
                    noteOff = false;
                    phase = 5;
                    stepIndex = 0;
                } else {
                    // Rises from 0 by rampUpStep per call; with 10 ms, numSteps is 220.5, so after
                    // 220 steps the value is 220 / 220.5 ≈ 0.998 before the move to ramp down.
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
                if (noteOn) {
                    phase = 1;
                } else if (noteOff) {
                    // if the note goes off start fading out
                    noteOff = false;
                    phase = 5;
                    stepIndex = 0;
                } else {
                    // Falls from 1.0 by (1 - targetLevel) / numSteps per call, so it ends near
                    // targetLevel; stepIndex is not reset on the move to hold, which does not read
                    // it.
                    value = 1.0 - (stepIndex * rampDownStep);
                    if (stepIndex < rampDownSteps) {
                        stepIndex++;
                    } else {
                        phase = 4;
                    }
                }
                break;
    case 3:
                if (noteOn) {
                    phase = 1;
                } else {
                    value = targetLevel;
                    if (noteOff) {
                        noteOff = false;
                        phase = 5;
                        stepIndex = 0;
                    }
                }
                break;
    case 4:
                if (noteOn) {
                    phase = 1;
                } else {
                    value = targetLevel - (stepIndex * fadeOutStep);
                    // Clamped at 0, so the output cannot go negative; after fadeOutSteps the
                    // profile goes back to phase 1.
                    value = (value < 0.0) ? 0.0 : value;
                    if (stepIndex < fadeOutSteps) {
                        stepIndex++;
                    } else {
                        phase = 1;
                    }
                }
                break;
    }

        // Every output is scaled to 0.98 of the computed level.
        return value * 0.98;
    }

    // 4.5351473922902495e-05 is the length of one sample at 22050 Hz
    public void setRampUpDuration(int duration) {
        // Durations are clamped to 1–5000 ms, so 5000 ms gives 220500 steps and 1 ms gives 22.05,
        // truncated to 22.
        duration = (duration < 1) ? 1 : duration;
        duration = (duration > 5000) ? 5000 : duration;
        double numSteps = ( 0.001 * duration) / 4.5351473922902495e-05;
        rampUpSteps = (int) numSteps;
        rampUpStep = 1.0 / numSteps;
    }

    public void setRampDownDuration(int duration) {
        duration = (duration < 1) ? 1 : duration;
        duration = (duration > 5000) ? 5000 : duration;
        // Stored so setTargetLevel can rebuild the step size; until it is set it is 0, which the
        // clamp turns into 1 ms.
        rampDownDuration = duration;
        double numSteps = ((0.001 * duration) / 4.5351473922902495e-05) ;
        rampDownSteps = (int) numSteps;
        rampDownStep = (1.0 - targetLevel) / numSteps;
    }

    public void setFadeOutDuration(int duration) {
        duration = (duration < 1) ? 1 : duration;
        duration = (duration > 5000) ? 5000 : duration;
        fadeOutDuration = duration;
        double numSteps = ((0.001 * duration) / 4.5351473922902495e-05);
        fadeOutSteps = (int) numSteps;
        // With targetLevel 0 the step is 0 and the fade outputs 0 throughout.
        fadeOutStep = targetLevel / numSteps;
    }

    public void setTargetLevel(double level) {
        level = (level < 0.0) ? 0.0 : level;
        targetLevel = (level > 1.0) ? 1.0 : level;
        // Ensure that ramp steps get properly updated
        setRampDownDuration(rampDownDuration);
        setFadeOutDuration(fadeOutDuration);
    }
}
