/*
 * Checks Kernel_LineariseDamped's deconvolution by how deep the dip between two peaks becomes.
 * deconvolve writes the linearise and reconvolve switches to Prefs, calls setup with a 64 × 64
 * image, and wraps the array that linearise() returns. The other setup arguments stay fixed, so
 * each comparison isolates one switch or the iteration count.
 */
package syvelin.java.engine;

import static org.junit.Assert.*;

import java.util.Random;

import ij.ImagePlus;
import ij.Prefs;
import ij.process.FloatProcessor;
import org.junit.Test;

import syvelin.TestStacks;

public class Kernel_LineariseDampedTest {

    /** Value midway between two peaks over the peaks' mean, along row y. */
    static double dip(FloatProcessor fp, int x1, int x2, int y) {
        // The midpoint uses integer division, so peaks at 22 and 28 are read at 25. A smaller
        // ratio means better separated peaks.
        return fp.getf((x1 + x2) / 2, y) / ((fp.getf(x1, y) + fp.getf(x2, y)) / 2);
    }

    static FloatProcessor deconvolve(float[] data, int iterations, boolean damped, boolean linearise, boolean reconvolve) {
        Prefs.set("NJ.QS.linearise", linearise);
        Prefs.set("NJ.QS.reconvolve", reconvolve);
        Kernel_LineariseDamped kernel = new Kernel_LineariseDamped();
        kernel.setup(data, 64, 64, 2, 1, iterations, 3, false, damped);
        return new FloatProcessor(64, 64, kernel.linearise());
    }

    @Test
    public void deconvolutionDeepensTheDipBetweenTwoEmitters() {
        ImagePlus imp = TestStacks.blinking(300, 3, 7, 12, 16, 15, 16);
        TestStacks.settings(1, 2);
        Prefs.set("NJ.QS.reweightMethod", "Known PSF");
        // emitters at input x 12 and 15, row 16: output 2x - 2 after the crop
        double before = dip(TestStacks.sofi(imp), 22, 28, 30);
        Prefs.set("NJ.QS.deconvolve", true);
        Prefs.set("NJ.QS.LRiterations", 20);
        // Twenty Lucy-Richardson iterations must lower the ratio by at least 0.2.
        assertTrue(dip(TestStacks.sofi(imp), 22, 28, 30) < before - 0.2);
    }

    @Test
    public void iterationsDampingRootAndBlurEachTakeEffect() {
        // two peaks 6 pixels apart under the order-2 PSF on the cross-cumulant grid
        double sd = 3 / 2.3548 * Math.sqrt(2);
        Random random = new Random(8);
        float[] data = new float[64 * 64], noisy = new float[64 * 64];
        for (int p = 0; p < data.length; p++) {
            double x = p % 64, y = p / 64;
            data[p] = (float) (Math.exp(-((x - 29) * (x - 29) + (y - 32) * (y - 32)) / (2 * sd * sd))
                    + Math.exp(-((x - 35) * (x - 35) + (y - 32) * (y - 32)) / (2 * sd * sd)));
            noisy[p] = data[p] + 0.03f * (float) random.nextGaussian();
        }
        double two = dip(deconvolve(data, 2, false, false, false), 29, 35, 32);
        FloatProcessor twenty = deconvolve(data, 20, false, false, false);
        assertTrue(dip(twenty, 29, 35, 32) < two - 0.1);
        // Even two iterations must already sharpen the raw sum of Gaussians, and twenty must
        // deepen the dip a further 0.1.
        assertTrue(two < dip(new FloatProcessor(64, 64, data), 29, 35, 32));

        float[] plain = (float[]) deconvolve(noisy, 20, false, false, false).getPixels();
        float[] damped = (float[]) deconvolve(noisy, 20, true, false, false).getPixels();
        double difference = 0;
        for (int p = 0; p < plain.length; p++) difference = Math.max(difference, Math.abs(plain[p] - damped[p]));
        // The largest per-pixel gap between damped and plain output on noisy data must exceed
        // 0.05, showing that damping changes the result.
        assertTrue(difference > 0.05);

        float[] root = (float[]) deconvolve(data, 20, false, true, false).getPixels();
        for (int p = 0; p < root.length; p++) {
            // With linearise set, the output is the square root of the plain 20-iteration output,
            // to within 1e-4.
            assertEquals(Math.sqrt(twenty.getf(p)), root[p], 1e-4);
        }
        // Reconvolving must at least halve the roughness that TestStacks.roughness measures.
        assertTrue(TestStacks.roughness(deconvolve(data, 20, false, false, true)) < TestStacks.roughness(twenty) / 2);
    }
}
