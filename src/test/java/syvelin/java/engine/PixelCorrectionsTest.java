/*
 * Checks PixelCorrections on order-2 sub-pixel classes. correct writes the method and allowReps to
 * Prefs, builds the corrector and returns correctPixels(). It also puts the corrector into the
 * one-slot array, so a test can read getSigma() afterwards.
 */
package syvelin.java.engine;

import static org.junit.Assert.*;

import ij.Prefs;
import org.junit.Test;

public class PixelCorrectionsTest {

    static float[] correct(String method, boolean allowReps, float[] data, int width, float fwhm, PixelCorrections[] made) {
        Prefs.set("NJ.QS.reweightMethod", method);
        Prefs.set("NJ.QS.allowReps", allowReps);
        // The height is data.length / width, so 16 values at width 4 form a 4 × 4 image.
        made[0] = new PixelCorrections(data, width, data.length / width, 2, fwhm);
        return made[0].correctPixels();
    }

    @Test
    public void knownPSFDividesEachClassByItsCombinationsDistanceFactor() {
        float[] ones = new float[16];
        java.util.Arrays.fill(ones, 1);
        PixelCorrections[] made = new PixelCorrections[1];
        // FWHM 2.3548 is s = 1: the factor is exp(-spread / 2)
        float[] reps = correct("Known PSF", true, ones, 4, 2.3548f, made);
        // Indices 0, 1, 4 and 5 are classes (0,0), (1,0), (0,1) and (1,1). With s = 1 their
        // spreads are 0, 0.5, 0.5 and 1, and dividing by exp(-spread / 2) gives 1, e^0.25, e^0.25
        // and e^0.5.
        assertArrayEquals(new float[]{1, (float) Math.exp(0.25), (float) Math.exp(0.25), (float) Math.exp(0.5)},
                new float[]{reps[0], reps[1], reps[4], reps[5]}, 1e-4f);
        float[] noReps = correct("Known PSF", false, ones, 4, 2.3548f, made);
        // Without repetitions class (0,0) comes from distinct pixels and gives e^1, so its spread
        // is 2. Class (1,0) still gives e^0.25.
        assertEquals(Math.exp(1), noReps[0], 1e-4);
        assertEquals(Math.exp(0.25), noReps[1], 1e-4);
    }

    @Test
    public void minimizationFindsTheFWHMThatMadeThePatternAndStdCorrectionsEvensTheClasses() {
        // a smooth image carrying the distance factors of a PSF of FWHM 2.2
        double s = 2.2 / 2.3548;
        float[] data = new float[40 * 40];
        double[] factor = {1, Math.exp(-0.5 / (2 * s * s)), Math.exp(-0.5 / (2 * s * s)), Math.exp(-1 / (2 * s * s))};
        for (int p = 0; p < data.length; p++) {
            int x = p % 40, y = p / 40;
            // The smooth base stays between 1 and 3, so the classes differ only by their factors.
            data[p] = (float) ((2 + Math.sin(x / 6.0) * Math.cos(y / 7.0)) * factor[x % 2 + 2 * (y % 2)]);
        }
        PixelCorrections[] made = new PixelCorrections[1];
        correct("Minimization", true, data, 40, 5f, made);
        // The 5 passed in is far from 2.2. getSigma() reports 2.2, the FWHM that built the
        // pattern, not s.
        assertEquals(2.2, made[0].getSigma(), 0.05);

        float[] even = correct("Std Corrections", true, data, 40, 5f, made);
        // Std Corrections leaves the FWHM that was passed in untouched.
        assertEquals(5, made[0].getSigma(), 0);
        double[] std = new double[4];
        for (int c = 0; c < 4; c++) {
            double sum = 0, sum2 = 0;
            for (int y = c / 2; y < 40; y += 2) {
                for (int x = c % 2; x < 40; x += 2) {
                    sum += even[x + 40 * y];
                    sum2 += even[x + 40 * y] * even[x + 40 * y];
                }
            }
            // Each class has 20 × 20 = 400 samples. The spread is sqrt(E[v²] − E[v]²), and sum² /
            // 160000 is (sum / 400)².
            std[c] = Math.sqrt(sum2 / 400 - sum * sum / 160000);
        }
        assertEquals(std[0], std[3], 1e-3 * std[0]);
        assertEquals(std[0], std[1], 1e-3 * std[0]);
    }
}
