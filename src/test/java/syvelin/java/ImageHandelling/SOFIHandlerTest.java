/*
 * Checks SOFIHandler's analysis of image stacks against answers known in advance. Each test picks
 * a method and order with TestStacks.settings, which takes the method index first (0 auto
 * cumulants, 1 cross cumulants, 2 average) and the order second. It then writes any further
 * NJ.QS.* keys into ImageJ's global Prefs, runs the analysis through TestStacks.sofi or
 * handleImageDataForSOFI, and checks the output size and pixel values. Prefs outlive a test, so
 * each test sets what it relies on before it runs.
 */
package syvelin.java.ImageHandelling;

import static org.junit.Assert.*;

import java.util.Random;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.process.FloatProcessor;
import org.junit.Test;

import syvelin.TestStacks;

public class SOFIHandlerTest {

    /** Cumulants of orders 2 to 9 of a plus-or-minus-one coin, in absolute value. */
    static final float[] COIN = {0, 0, 1, 0, 2, 0, 16, 0, 272, 0};

    /** Every pixel alternates 1000, 1002: the coin plus a constant that no cumulant sees. */
    static final ImagePlus ALTERNATING = TestStacks.stack(12, 12, 200, (x, y, t) -> 1000 + 2 * (t % 2));

    /**
     * The tolerance is 2% of the expected value but never below 0.02 absolute, so an expected 0
     * (odd orders) allows up to ±0.02 and an expected 272 allows ±5.44.
     */
    static void assertAll(String what, float expected, FloatProcessor fp) {
        for (float v : (float[]) fp.getPixels()) {
            assertEquals(what, expected, v, 0.02 * Math.max(1, expected));
        }
    }

    /**
     * The Gaussian has mean 50 and standard deviation 10, so its variance is 100, the figure other
     * tests look for. One Random serves every lambda call, so a given seed rebuilds the same stack
     * only while TestStacks.stack visits pixels in a fixed order.
     */
    static ImagePlus noise(int frames, long seed) {
        Random random = new Random(seed);
        return TestStacks.stack(16, 16, frames, (x, y, t) -> 50 + 10 * (float) random.nextGaussian());
    }

    @Test
    public void quickSOFIPathGivesEachMethodsSizeAndNullForASingleImage() {
        ImagePlus imp = noise(40, 1);
        // Each row is {method, order, expected side}. Auto cumulants keep the 16-pixel side, cross
        // cumulants at order 2 give 2 × 16 = 32, and the average at order 3 gives 48, the same 3 ×
        // 16 grid as cross cumulants.
        int[][] methodOrderSize = {{0, 3, 16}, {1, 2, 32}, {2, 3, 48}};
        for (String blockType : new String[]{"Smart Blocking", "No Blocking"}) {
            for (int[] m : methodOrderSize) {
                TestStacks.settings(m[0], m[1]);
                Prefs.set("NJ.QS.blockType", blockType);
                // With 15 frames per time point, the 40 frames split into 15, 15 and 10, which
                // makes the three output slices.
                Prefs.set("NJ.QS.fpt", 15);
                ImageStack out = new SOFIHandler().handleImageDataForSOFI(imp);
                assertEquals(3, out.getSize());
                assertEquals(m[2], out.getWidth());
                assertEquals(m[2], out.getHeight());
                // The last time point holds 10 frames, and its noise is seen as noise too.
                assertTrue(blockType + m[0], out.getProcessor(3).getStats().mean > 0.5 * out.getProcessor(1).getStats().mean);
            }
        }
        // ImageJ then sends the next error to the log rather than to a modal dialog, so the
        // single-frame case cannot stall the run.
        IJ.redirectErrorMessages();
        // A stack of one frame has nothing to correlate, and the handler returns null.
        assertNull(new SOFIHandler().handleImageDataForSOFI(TestStacks.stack(32, 32, 1, (x, y, t) -> x)));
    }

    @Test
    public void autoCumulantsOfACoinIgnoreAConstantWithAndWithoutLag() {
        for (boolean lag : new boolean[]{false, true}) {
            for (int order = 2; order <= 9; order++) {
                TestStacks.settings(0, order);
                Prefs.set("NJ.QS.tLag", lag);
                FloatProcessor fp = TestStacks.sofi(ALTERNATING);
                // Auto cumulants keep the input's 12-pixel width.
                assertEquals(12, fp.getWidth());
                assertAll("order " + order + " lag " + lag, COIN[order], fp);
            }
        }
    }

    @Test
    public void orderOneIsTheMeanAndOrderTwoTheVarianceOfNoise() {
        TestStacks.settings(0, 1);
        // Order 1 is the plain mean, and the alternating 1000, 1002 gives 1001.
        assertAll("mean", 1001, TestStacks.sofi(ALTERNATING));
        TestStacks.settings(0, 2);
        // Noise of standard deviation 10 has variance 100, and 200 frames are allowed a 5-unit
        // error.
        assertEquals(100, TestStacks.sofi(noise(200, 2)).getStats().mean, 5);
    }

    @Test
    public void crossCumulantsOfACoinWithAndWithoutRepetitions() {
        for (boolean reps : new boolean[]{true, false}) {
            for (int order = 2; order <= 6; order++) {
                TestStacks.settings(1, order);
                Prefs.set("NJ.QS.allowReps", reps);
                FloatProcessor fp = TestStacks.sofi(ALTERNATING);
                // The cross-cumulant grid is the order times wider: 12 × order.
                assertEquals(12 * order, fp.getWidth());
                assertAll("order " + order + " reps " + reps, COIN[order], fp);
            }
        }
    }

    @Test
    public void noiseIsSeenOnlyWhereAPixelIsPairedWithItself() {
        ImagePlus imp = noise(200, 3);
        for (boolean reps : new boolean[]{true, false}) {
            TestStacks.settings(1, 2);
            Prefs.set("NJ.QS.allowReps", reps);
            FloatProcessor fp = TestStacks.sofi(imp);
            double self = 0, others = 0;
            // On the 32 × 32 grid, the 256 sub-pixels at even x and even y pair a pixel with
            // itself, and the other 768 pair distinct pixels. Dividing by those counts turns both
            // sums into means.
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 32; x++) {
                    if (x % 2 == 0 && y % 2 == 0) self += fp.getf(x, y) / 256;
                    else others += fp.getf(x, y) / 768;
                }
            }
            // With repetitions a self-pair yields the noise variance of 100; without them it
            // yields 0. Independent pixels give 0 either way.
            assertEquals(reps ? 100 : 0, self, 15);
            assertEquals(0, others, 15);
        }
    }

    @Test
    public void twoCorrelatedNeighboursShowAtTheirOwnAndTheirMidpointsSubPixels() {
        Random random = new Random(4);
        float[] trace = new float[100];
        for (int t = 0; t < 100; t++) trace[t] = (float) random.nextGaussian();
        // Only (3,4) and (4,4) vary, and they share one trace; a constant 7 has zero cumulant
        // elsewhere.
        ImagePlus imp = TestStacks.stack(8, 8, 100, (x, y, t) -> y == 4 && (x == 3 || x == 4) ? trace[t] : 7);
        TestStacks.settings(1, 2);
        FloatProcessor fp = TestStacks.sofi(imp);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // Input (x, y) lands at (2x, 2y), so the pair sits at (6,8) and (8,8), and their
                // cross term sits at the midpoint (7,8).
                boolean seen = y == 8 && (x == 6 || x == 7 || x == 8);
                assertEquals(x + "," + y, seen, fp.getf(x, y) > 0.5f);
            }
        }
        Prefs.set("NJ.QS.allowReps", false);
        fp = TestStacks.sofi(imp);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // Without repetitions only the distinct pair remains, so only the midpoint (7,8)
                // shows.
                assertEquals(x + "," + y, y == 8 && x == 7, fp.getf(x, y) > 0.5f);
            }
        }
    }

    @Test
    public void manualBlocksGiveTheImageOfNoBlocking() {
        ImagePlus imp = noise(50, 5);
        TestStacks.settings(1, 3);
        float[] whole = (float[]) TestStacks.sofi(imp).getPixels();
        Prefs.set("NJ.QS.blockType", "Manual Blocking");
        // Four 8 × 8 blocks tile the 16 × 16 input exactly, and the result must match the
        // unblocked image to within 1e-3.
        Prefs.set("NJ.QS.xBlock", 8);
        Prefs.set("NJ.QS.yBlock", 8);
        Prefs.set("NJ.QS.tBlock", 0);
        assertArrayEquals(whole, (float[]) TestStacks.sofi(imp).getPixels(), 1e-3f);
    }

    @Test
    public void averageStandsOnTheCrossCumulantGrid() {
        TestStacks.settings(2, 3);
        FloatProcessor fp = TestStacks.sofi(ALTERNATING);
        // Average at order 3 uses the cross-cumulant grid, 12 × 3 = 36, and fills it with the mean
        // 1001.
        assertEquals(36, fp.getWidth());
        assertAll("mean", 1001, fp);
    }

    /** Sum of sub-pixel class (1, 1) over that of class (0, 0): 1 where the order-2 grid shows no pattern. */
    static double classRatio(FloatProcessor fp) {
        double odd = 0, even = 0;
        // Stepping by 2 and stopping one short of each edge keeps (x + 1, y + 1) in bounds when a
        // side is odd.
        for (int y = 0; y < fp.getHeight() - 1; y += 2) {
            for (int x = 0; x < fp.getWidth() - 1; x += 2) {
                even += fp.getf(x, y);
                odd += fp.getf(x + 1, y + 1);
            }
        }
        return odd / even;
    }

    @Test
    public void reweightingRemovesTheSubPixelPatternAndFindsThePSF() {
        ImagePlus imp = TestStacks.blinking(300, 3, 6, 10, 10, 20, 14, 14, 22);
        TestStacks.settings(1, 2);
        // 0.735 is exp(-1 / (2 s²)) with s = 3 / 2.3548, the diagonal class's distance factor at
        // the FWHM of 3 that the minimization below must recover.
        assertEquals(0.735, classRatio(TestStacks.sofi(imp)), 0.05);
        Prefs.set("NJ.QS.reweightMethod", "Known PSF");
        FloatProcessor known = TestStacks.sofi(imp);
        assertEquals(58, known.getWidth());
        assertEquals(1, classRatio(known), 0.05);
        Prefs.set("NJ.QS.reweightMethod", "Minimization");
        // The stored 1.0 is far from 3, so a sigma near 3 at the end shows that the minimization
        // moved it.
        Prefs.set("NJ.QS.sigma", 1.0);
        SOFIHandler handler = new SOFIHandler();
        handler.handleImageDataForSOFI(imp);
        assertEquals(3, handler.sigma, 0.5);
    }
}
