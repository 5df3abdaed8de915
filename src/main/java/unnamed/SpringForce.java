package unnamed;

/**
 * Spring force that computes the position and velocity of a damped spring moving towards its
 * final position.
 */
public final class SpringForce {

    public double valueThreshold;
    public double velocityThreshold;
    /**
     * Default stiffness is 1500, giving a natural frequency of about 38.73.
     */
    public double naturalFrequency = Math.sqrt(1500);
    public double dampingRatio = 0.5;
    /**
     * Caches gammaPlus, gammaMinus and dampedFreq. Writing dampingRatio or naturalFrequency
     * directly does not clear it, so set valid to false after doing that.
     */
    public boolean valid = false;
    /**
     * MAX_VALUE marks "not set" and is checked in computeState, so it cannot be used as a real
     * final position.
     */
    public double finalPosition = Double.MAX_VALUE;
    // intermediate values for spring function calculation.
    public double gammaPlus;
    public double gammaMinus;
    public double dampedFreq;

    // Output wrapper for position and velocity
    public final AnimationBase.State outputState = new AnimationBase.State();

    /**
     * Constructs a {@code SpringForce} whose final position has not been set.
     */
    public SpringForce() {}

    /**
     * Constructs a {@code SpringForce} instance with the given final position.
     *
     * @param finalPosition the final position at which the spring will settle
     */
    public SpringForce(float finalPosition) {
        this.finalPosition = finalPosition;
    }

    /**
     * Sets the stiffness, or spring constant, of the spring (Hooke's Law).
     *
     * <p>Note that the underlying storage for frequency is square root of the stiffness. When
     * stiffness is updated, the corresponding natural frequency will be stored as the square root of
     * the stiffness.
     *
     * @param stiffness spring constant, or stiffness, for the spring
     */
    public SpringForce setStiffness(float stiffness) {
        if (stiffness <= 0) {
            throw new IllegalArgumentException("Spring stiffness constant must be positive.");
        }
        naturalFrequency = Math.sqrt(stiffness);
        valid = false; // Has to recalculate
        return this;
    }

    /**
     * timeElapsed is in milliseconds. The returned object is the shared outputState, overwritten
     * on every call, so copy it before calling again.
     */
    public AnimationBase.State computeState(double lastPosition, double lastVelocity, long timeElapsed) {
        if (!valid) {
            if (finalPosition == Double.MAX_VALUE) {
                throw new IllegalStateException(
                        "Error: Final position of the spring must be set before the animation starts");
            }
            // Roots of the characteristic equation. For ratio 2 and frequency 10: gammaPlus ≈
            // -2.68 and gammaMinus ≈ -37.32.
            if (dampingRatio > 1) { // over damped
                gammaPlus =
                        -dampingRatio * naturalFrequency
                                + naturalFrequency * Math.sqrt(dampingRatio * dampingRatio - 1);
                gammaMinus =
                        -dampingRatio * naturalFrequency
                                - naturalFrequency * Math.sqrt(dampingRatio * dampingRatio - 1);
            } else if (dampingRatio >= 0 && dampingRatio < 1) { // underdamped
                // With the defaults (38.73, 0.5), dampedFreq ≈ 38.73 × √0.75 ≈ 33.54.
                dampedFreq =
                        naturalFrequency * Math.sqrt(1 - dampingRatio * dampingRatio);
            }
            valid = true;
        }

        // Converted to seconds, e.g. 16 ms gives 0.016.
        double deltaT = timeElapsed / 1000d;
        // The solution is computed as displacement from finalPosition, which is added back when
        // the output is written.
        double displacement = lastPosition - finalPosition;
        double decay;
        double cos;
        double sin;
        if (dampingRatio > 1) { // Over damping
            double c1 = (displacement * gammaMinus - lastVelocity) / (gammaMinus - gammaPlus);
            double c2 = displacement - c1;
            double coeff1 = c2 * Math.pow(Math.E, gammaMinus * deltaT);
            double coeff2 = c1 * Math.pow(Math.E, gammaPlus * deltaT);
            double coeff1Prime = c2 * gammaMinus * Math.pow(Math.E, gammaMinus * deltaT);
            double coeff2PrimeTimesGamma = c1 * gammaPlus * Math.pow(Math.E, gammaPlus * deltaT);
            lastVelocity = coeff1Prime + coeff2PrimeTimesGamma;
            lastPosition = coeff1 + coeff2;
        } else if (dampingRatio == 1) { // Critical damping
            double c1 = displacement;
            double c2 = (lastVelocity + naturalFrequency * displacement);
            decay = Math.pow(Math.E, -naturalFrequency * deltaT);
            double coeff1 = c1 + c2 * deltaT;
            double coeff1Prime = decay * (c1 + c2 * deltaT) * -naturalFrequency;
            double coeff2Prime = c2 * Math.pow(Math.E, -naturalFrequency * deltaT);
            lastVelocity = coeff1Prime + coeff2Prime;
            lastPosition = decay * coeff1;
        } else { // Underdamping
            double dc = 1 / dampedFreq;
            double c1 = displacement;
            double c2 = (dampingRatio * naturalFrequency * displacement + lastVelocity) * dc;

            decay = Math.pow(Math.E, -dampingRatio * naturalFrequency * deltaT);
            cos = Math.cos(dampedFreq * deltaT);
            sin = Math.sin(dampedFreq * deltaT);
            double coeff1 = c1 * cos;
            double coeff2 = c2 * sin;

            double coeff1Prime = -dampedFreq * c1 * sin;
            double coeff2PrimeTimesW = c2 * dampedFreq * cos;
            lastVelocity =
                    decay * (coeff1Prime + coeff2PrimeTimesW)
                            + (-naturalFrequency * (decay * (coeff1 + coeff2)) * dampingRatio);

            lastPosition = decay * (coeff1 + coeff2);
        }

        outputState.value = (float) (lastPosition + finalPosition);
        outputState.velocity = (float) lastVelocity;
        return outputState;
    }
}
