/*
 * Processes 16-bit PCM samples in place, converting each to the range ±1 and then through a chain
 * of stages: a smoothed noise gate, an optional voice band-pass blend, an optional crossover
 * stage, ten cascaded equalizer bands, a compressor and an impulse limiter, before output gain and
 * clamping. configure only sets targets for these stages, and process moves every coefficient and
 * gain toward its target a little on each sample, so settings can change between process calls
 * without clicks. Filter state persists across calls, so one instance serves one continuous stream
 * at the sample rate it was built with.
 */
package org.torterix.apparecchio;

final class BustaBanda {
    /**
     * Gain value that turns a band into a notch instead of a peak; it is compared exactly, so -13
     * can never be used as an ordinary cut.
     */
    static final int EXCLUDED = -13;
    static final int[] FREQUENCIES = {31, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    // Offset at which five-band presets are placed among the ten bands.
    static final int LEGACY_OFFSET = 3;
    static final int DEFAULT_Q = 140;
    /**
     * Upper bound applied to band gains in EqualizerBand.configure; negative gains are not limited
     * by it.
     */
    static final int MAX_BAND_GAIN = 12;

    /**
     * Coefficients are divided by a0, so a0 never appears, and each live coefficient chases its
     * target during filtering.
     */
    private static final class Band {
        // Peaking biquad: b1 equals a1, so feedback1 multiplies (x[n-1] - y[n-1]),
        // while feedback2 stores a2.
        private double feedforward0 = 1.0;
        private double feedback1;
        private double feedforward2;
        private double feedback2;
        private double targetFeedforward0 = 1.0;
        private double targetFeedback1;
        private double targetFeedforward2;
        private double targetFeedback2;
        private double input1;
        private double input2;
        private double output1;
        private double output2;
        private boolean initialized;

        /**
         * Example: 1000 Hz at 48000 Hz gives omega 0.1309, and Q 1.4 gives alpha 0.0466; gain 6
         * gives amplitude 10^(6/40) = 1.413. With EXCLUDED, amplitude 1 and boost 0 make b0 and b2
         * equal to 1/(1+alpha), which is a notch at omega. Only the first call copies the targets
         * straight into the live coefficients, so a new band starts at its setting instead of
         * gliding from zero.
         */
        void configure(double omega, int gain, double q) {
            boolean rejection = gain == EXCLUDED;
            double amplitude = rejection ? 1.0 : Math.pow(10.0, gain / 40.0);
            double alpha = Math.sin(omega) / (2.0 * q);
            double boost = rejection ? 0.0 : alpha * amplitude;
            double cut = alpha / amplitude;
            double divisor = 1.0 + cut;
            targetFeedforward0 = (1.0 + boost) / divisor;
            targetFeedback1 = (-2.0 * Math.cos(omega)) / divisor;
            targetFeedforward2 = (1.0 - boost) / divisor;
            targetFeedback2 = (1.0 - cut) / divisor;
            if (!initialized) {
                feedforward0 = targetFeedforward0;
                feedback1 = targetFeedback1;
                feedforward2 = targetFeedforward2;
                feedback2 = targetFeedback2;
                initialized = true;
            }
        }

        boolean isUnity() {
            // At 0 dB, boost equals cut, so b0 is 1 and b2 equals a2. This reads the live
            // coefficients, not the targets, so it turns true only after the glide has converged
            // to within 1e-8.
            return Math.abs(feedforward0 - 1.0) + Math.abs(feedforward2 - feedback2) < 0.00000001;
        }

        double filter(double input, double step) {
            feedforward0 += (targetFeedforward0 - feedforward0) * step;
            feedback1 += (targetFeedback1 - feedback1) * step;
            feedforward2 += (targetFeedforward2 - feedforward2) * step;
            feedback2 += (targetFeedback2 - feedback2) * step;
            double output = feedforward0 * input
                    + feedback1 * (input1 - output1)
                    + feedforward2 * input2
                    - feedback2 * output2;
            input2 = input1;
            input1 = input;
            output2 = output1;
            output1 = output;
            return output;
        }
    }

    /**
     * The peak filter always runs. The notch runs only while the band is excluded, or while it
     * glides back to flat after exclusion ends.
     */
    private static final class EqualizerBand {
        private final Band peak = new Band();
        private final Band reject = new Band();
        private boolean excluding;
        private boolean retiringReject;

        void configure(double omega, int gain, double q) {
            boolean excluded = gain == EXCLUDED;
            // When the band is excluded, the peak is set to 0 dB so that only the notch shapes the
            // band.
            peak.configure(omega, excluded ? 0 : Math.min(gain, MAX_BAND_GAIN), q);
            // The notch is four times narrower than the peak, clamped to Q 4..18.
            double rejectionQ = Math.max(4.0, Math.min(18.0, q * 4.0));
            if (excluded) {
                reject.configure(omega, EXCLUDED, rejectionQ);
                retiringReject = false;
            } else if (excluding) {
                // Glide the notch back to a flat response before bypassing it.
                reject.configure(omega, 0, rejectionQ);
                // The notch was configured while excluding was true, so it is initialized and
                // glides rather than jumping.
                retiringReject = true;
            }
            excluding = excluded;
        }

        double filter(double input, double step) {
            double output = peak.filter(input, step);
            if (excluding || retiringReject) {
                output = reject.filter(output, step);
                // Bypass the notch once it has settled to unity.
                if (retiringReject && reject.isUnity()) {
                    retiringReject = false;
                }
            }
            return output;
        }
    }

    private final int rate;
    private final ThreeBand crossover;

    /**
     * One band per entry of FREQUENCIES, in cascade order.
     */
    private final EqualizerBand[] bands = new EqualizerBand[FREQUENCIES.length];
    /**
     * One-pole step for a 20 ms time constant; at 48000 Hz it is 1 - e^(-1/960), about 0.00104 per
     * sample.
     */
    private final double smoothing;
    /**
     * About 0.0385 at 48000 Hz; it makes low follow content below roughly 300 Hz.
     */
    private final double lowCutStep;
    private final double highCutStep;
    private final double impulseRelease;

    /**
     * Starts at 0, so output fades in from silence over roughly 20 ms after construction.
     */
    private double gain;
    private double targetGain;
    private double threshold;
    private double gate = 1.0;
    /**
     * Peak follower of the raw input, shared by the gate and the compressor.
     */
    private double envelope;
    private double dynamicsGain = 1.0;
    private double impulseGain = 1.0;
    /**
     * Remaining samples of impulse attenuation.
     */
    private int impulseHold;
    private double low;
    private double voiceBand;
    /**
     * Cross-fade from 0 to 1 between the full signal and the voice band.
     */
    private double voiceMix;
    private boolean voice;
    private boolean dynamics;
    private boolean impulse;
    private boolean useCrossover;

    BustaBanda(int sampleRate) {
        rate = sampleRate;
        crossover = new ThreeBand(sampleRate);
        smoothing = 1.0 - Math.exp(-1.0 / (0.020 * sampleRate));
        lowCutStep = 1.0 - Math.exp(-2.0 * Math.PI * 300.0 / sampleRate);
        highCutStep = 1.0 - Math.exp(-2.0 * Math.PI * 3400.0 / sampleRate);
        impulseRelease = 1.0 - Math.exp(-1.0 / (0.120 * sampleRate));
        for (int i = 0; i < bands.length; i++) {
            bands[i] = new EqualizerBand();
        }
    }

    /**
     * Shorter overloads fill in defaults: no voice, dynamics or impulse mode, the standard
     * frequencies, Q 1.4, no make-up gain and no crossover.
     */
    void configure(int[] compactGains, int outputGain, int gateValue) {
        configure(compactGains, outputGain, gateValue, false, false, false);
    }

    void configure(
            int[] compactGains,
            int outputGain,
            int gateValue,
            boolean voiceMode,
            boolean dynamicsMode,
            boolean impulseMode) {
        configure(compactGains, null, null, outputGain, gateValue, voiceMode, dynamicsMode, impulseMode);
    }

    void configure(
            int[] compactGains,
            int[] frequencies,
            int[] q,
            int outputGain,
            int gateValue,
            boolean voiceMode,
            boolean dynamicsMode,
            boolean impulseMode) {
        configure(compactGains, frequencies, q, outputGain, gateValue, voiceMode, dynamicsMode, impulseMode, 0);
    }

    void configure(
            int[] compactGains,
            int[] frequencies,
            int[] q,
            int outputGain,
            int gateValue,
            boolean voiceMode,
            boolean dynamicsMode,
            boolean impulseMode,
            int gainStaging) {
        configure(compactGains, frequencies, q, outputGain, gateValue, voiceMode, dynamicsMode, impulseMode, gainStaging, null);
    }

    void configure(
            int[] compactGains,
            int[] frequencies,
            int[] q,
            int outputGain,
            int gateValue,
            boolean voiceMode,
            boolean dynamicsMode,
            boolean impulseMode,
            int gainStaging,
            int[] crossoverFrequencies) {
        // Passing null disables the crossover without reconfiguring it.
        useCrossover = crossoverFrequencies != null;
        if (useCrossover) {
            crossover.configure(crossoverFrequencies);
        }
        voice = voiceMode;
        dynamics = dynamicsMode;
        impulse = impulseMode;
        if (!impulseMode) {
            // The hold counts down in process even when impulse is off, so a hold in progress is
            // cancelled here.
            impulseHold = 0;
        }
        for (int i = 0; i < bands.length; i++) {
            // A five-value preset maps to bands 3..7 (250..4000 Hz) and leaves the others at 0 dB.
            // Other lengths map index for index, so shorter arrays leave the upper bands flat and
            // extra values are ignored.
            int bandIndex = compactGains.length == 5 ? i - LEGACY_OFFSET : i;
            int value = bandIndex >= 0 && bandIndex < compactGains.length ? compactGains[bandIndex] : 0;
            // Non-null frequencies and q arrays need at least ten entries; q is in hundredths, so
            // 140 means 1.4.
            int centre = frequencies == null ? FREQUENCIES[i] : frequencies[i];
            double width = q == null ? 1.4 : q[i] / 100.0;
            // The centre is capped at 0.45 of the sample rate to keep omega below Nyquist; at
            // 22050 Hz, 16000 Hz becomes 9922.5 Hz.
            bands[i].configure(Math.min(centre, rate * 0.45) * 2.0 * Math.PI / rate, value, width);
        }
        // Make-up gain is clamped to 0..24 dB.
        double makeUpDb = Math.max(0, Math.min(24, gainStaging));
        // Example: outputGain 6 with gainStaging 3 gives 10^(9/20), about 2.82.
        targetGain = Math.pow(10.0, (outputGain + makeUpDb) / 20.0);
        // Example: gateValue 1 gives -50 dB, about 0.00316; 0 disables the gate.
        threshold = gateValue == 0 ? 0.0 : Math.pow(10.0, (-60.0 + gateValue * 10.0) / 20.0);
    }

    /**
     * count must not exceed samples.length.
     */
    void process(short[] samples, int count) {
        for (int i = 0; i < count; i++) {
            double raw = samples[i] / 32768.0;
            double magnitude = Math.abs(raw);
            // Instant attack with a 0.999 decay per sample, a time constant of about 1000 samples.
            envelope = Math.max(magnitude, envelope * 0.999);
            double targetGate = threshold == 0.0
                    ? 1.0
                    : Math.min(1.0, Math.max(0.18, envelope / threshold * 0.40));
            gate += (targetGate - gate) * smoothing;
            gain += (targetGain - gain) * smoothing;
            double value = raw * gate;
            low += (value - low) * lowCutStep;
            // value - low is a high-pass above about 300 Hz; voiceBand low-passes that at about
            // 3400 Hz, giving a band-pass.
            voiceBand += (value - low - voiceBand) * highCutStep;
            // voiceMix is updated inside the expression on every sample, even with voice off, so
            // toggling fades in or out.
            value += (voiceBand - value) * (voiceMix += ((voice ? 1.0 : 0.0) - voiceMix) * smoothing);
            if (useCrossover) {
                value = crossover.filter(value);
            }
            for (EqualizerBand band : bands) {
                value = band.filter(value, smoothing);
            }
            double targetDynamics = 1.0;
            if (dynamics) {
                // Compress above about -18 dBFS with a 3:1 ratio and +6 dB make-up.
                final double kneeRms = 0.125;
                final double restoredHeadroom = 2.0; // +6 dB
                // The gain falls as overload^(-2/3), so output grows as the cube root of input
                // above the knee. Example: an envelope of 0.5 gives overload 4 and a gain of
                // 2/2.52 = 0.79. The envelope comes from the raw input, not the equalized signal.
                double overload = Math.max(1.0, envelope / kneeRms);
                targetDynamics = restoredHeadroom
                        / Math.pow(overload, 2.0 / 3.0);
            }
            // Gain reduction is applied quickly at 0.05 per sample; recovery uses the slower 20 ms
            // smoothing.
            double dynamicsStep = targetDynamics < dynamicsGain ? 0.05 : smoothing;
            dynamicsGain += (targetDynamics - dynamicsGain) * dynamicsStep;
            if (impulse && Math.abs(raw) >= 0.650) {
                // 2880 samples at 48000 Hz; each new peak restarts the count.
                impulseHold = 60 * rate / 1000;
            }
            if (impulseHold > 0) {
                // Hold about -18 dB of attenuation for 60 ms after a loud impulse.
                impulseGain = 0.125;
                impulseHold--;
            } else {
                // After the hold, the gain recovers toward 1 with a 120 ms time constant.
                impulseGain += (1.0 - impulseGain) * impulseRelease;
            }
            long processed = Math.round(value * (gain * dynamicsGain * impulseGain) * 32768.0);
            // Clamping before the cast keeps overshoot from wrapping around.
            samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, processed));
        }
    }
}
