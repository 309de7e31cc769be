/*
 * Splits each sample into bass, mid and treble bands with crossovers at 250 and 2,500 Hz, scales
 * each band by its own gain and sums the bands back. configure sets target gains from integer
 * levels. filter glides every gain toward its target one sample at a time before filtering, so
 * level changes do not step abruptly. Each Crossover is two identical biquad sections in series
 * whose state persists between calls, so one instance needs a continuous stream at the rate it was
 * built with.
 */
package org.torterix.apparecchio;

final class ThreeBand {
  static final int COUNT = 3;
  static final int LIMIT = 100;
  private final Crossover bass;
  private final Crossover aboveBass;
  private final Crossover mid;
  private final Crossover treble;
  private final double[] gains = {1, 1, 1};
  private final double[] targets = {1, 1, 1};
  private final double smoothing;
  private boolean configured;

  ThreeBand(int sampleRate) {
    bass = new Crossover(sampleRate, 250, false);
    aboveBass = new Crossover(sampleRate, 250, true);
    mid = new Crossover(sampleRate, 2_500, false);
    treble = new Crossover(sampleRate, 2_500, true);
    // One-pole coefficient for a 12 ms time constant, 1 - e^(-1/(rate*0.012)).
    smoothing = -Math.expm1(-1 / (sampleRate * 0.012));
  }

  void configure(int[] levels) {
    for (int band = 0; band < COUNT; band++) {
      // Levels are clamped to plus or minus 100 and read as tenths of a dB, giving -10 to +10 dB.
      var db = Math.max(-LIMIT, Math.min(LIMIT, levels[band])) / 10.0;
      // Cuts use a squared linear ramp instead of dB and reach silence at the limit: level -50
      // gives (1-0.5)^2 = 0.25, and -100 gives 0. Boosts are true dB, so level 60 gives 10^(6/20),
      // about 2.0.
      targets[band] = db <= 0 ? Math.pow(1 + db / 10, 2) : Math.pow(10, db / 20);
      // The first configuration takes effect immediately instead of fading in from unity.
      if (!configured)
        gains[band] = targets[band];
    }
    configured = true;
  }

  double filter(double sample) {
    for (int band = 0; band < COUNT; band++)
      gains[band] += (targets[band] - gains[band]) * smoothing;
    // Mid and treble both come from the high-passed signal, and bass comes from the raw input.
    var upper = aboveBass.filter(sample);
    return bass.filter(sample) * gains[0]
        + mid.filter(upper) * gains[1]
        + treble.filter(upper) * gains[2];
  }

  private static final class Crossover {
    private final Section first = new Section();
    private final Section second = new Section();
    private final double b0;
    private final double b1;
    private final double a1;
    private final double a2;

    Crossover(int sampleRate, int frequency, boolean highPass) {
      // The cutoff is clamped to 0.45 of the sample rate, which keeps it below half the rate.
      var radians = 2 * Math.PI * Math.min(frequency, 0.45 * sampleRate) / sampleRate;
      // Butterworth sections, Q 1/sqrt(2), so each crossover's two bands sum flat.
      var quality = Math.sin(radians) / (2 * Math.sqrt(0.5));
      var feedback = 1 + quality;
      b0 = (1 + (highPass ? Math.cos(radians) : -Math.cos(radians))) / (2 * feedback);
      b1 = (highPass ? -2 : 2) * b0;
      a1 = -2 * Math.cos(radians) / feedback;
      a2 = (1 - quality) / feedback;
    }

    double filter(double input) {
      return second.filter(first.filter(input));
    }

    private final class Section {
      private double s1;
      private double s2;

      double filter(double input) {
        // Transposed direct form II. The s2 line reuses b0 because these low- and high-pass
        // sections have a last feedforward coefficient equal to b0.
        var output = b0 * input + s1;
        s1 = b1 * input - a1 * output + s2;
        s2 = b0 * input - a2 * output;
        return output;
      }
    }
  }
}
