/*
 * Builds float stacks frame by frame from a function of (x, y, t), resets the preferences
 * SOFIHandler reads, and returns the first slice of its analysis. SOFIHandler takes its settings
 * from Prefs, so tests call settings before sofi.
 */
package syvelin;

import java.util.Random;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.process.FloatProcessor;

import syvelin.java.ImageHandelling.SOFIHandler;

/** Made-up time stacks, and the stored settings that the tests start from. */
public class TestStacks {

    public interface Pixel {
        float value(int x, int y, int t);
    }

    public static ImagePlus stack(int width, int height, int frames, Pixel pixel) {
        ImageStack ims = new ImageStack(width, height);
        for (int t = 0; t < frames; t++) {
            FloatProcessor fp = new FloatProcessor(width, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    fp.setf(x, y, pixel.value(x, y, t));
                }
            }
            ims.addSlice(fp);
        }
        return new ImagePlus("test", ims);
    }

    /**
     * Emitters at the given (x, y) that blink at random under a Gaussian PSF of the given FWHM, on
     * a 32x32 stack.
     */
    public static ImagePlus blinking(int frames, double fwhm, long seed, int... xy) {
        Random random = new Random(seed);
        // Each emitter is on in a frame with even odds, drawn in frame order, so one seed always
        // gives the same stack.
        boolean[][] on = new boolean[frames][xy.length / 2];
        for (boolean[] frame : on) {
            for (int e = 0; e < frame.length; e++) frame[e] = random.nextBoolean();
        }
        double s = fwhm / 2.3548;
        return stack(32, 32, frames, (x, y, t) -> {
            double v = 0;
            for (int e = 0; e < xy.length / 2; e++) {
                // Squared distance in whole pixels, computed in int before widening.
                double r2 = (x - xy[2 * e]) * (x - xy[2 * e]) + (y - xy[2 * e + 1]) * (y - xy[2 * e + 1]);
                // An emitter that is on adds 100 at its own pixel.
                if (on[t][e]) v += 100 * Math.exp(-r2 / (2 * s * s));
            }
            return (float) v;
        });
    }

    /** Sum of squared differences between neighbouring pixels over the sum of squares. */
    public static double roughness(FloatProcessor fp) {
        double diff = 0, sum = 0;
        // Both loops stop one short, so the last row and column add to neither sum, unlike
        // PixelCorrections' roughness.
        for (int y = 0; y < fp.getHeight() - 1; y++) {
            for (int x = 0; x < fp.getWidth() - 1; x++) {
                float v = fp.getf(x, y);
                sum += v * v;
                diff += Math.pow(fp.getf(x + 1, y) - v, 2) + Math.pow(fp.getf(x, y + 1) - v, 2);
            }
        }
        return diff / sum;
    }

    /** Settings as MethodDialog_ and QuickSOFI_ store them: no blocking, reweighting or deconvolution. */
    public static void settings(int method, int order) {
        Prefs.set("NJ.QS.method", method);
        Prefs.set("NJ.QS.order", order);
        // 0 frames per time point means all frames, as the dialog labels it.
        Prefs.set("NJ.QS.fpt", 0);
        // Leaves Aparapi's default execution mode, so no switch to JTP is made.
        Prefs.set("NJ.QS.kernelMode", false);
        Prefs.set("NJ.QS.tLag", false);
        Prefs.set("NJ.QS.allowReps", true);
        Prefs.set("NJ.QS.blockType", "No Blocking");
        Prefs.set("NJ.QS.reweightMethod", "None");
        Prefs.set("NJ.QS.sigma", 3.0);
        Prefs.set("NJ.QS.deconvolve", false);
        Prefs.set("NJ.QS.linearise", false);
        Prefs.set("NJ.QS.reconvolve", false);
    }

    /** The first time point of the analysis as SOFIHandler returns it. */
    public static FloatProcessor sofi(ImagePlus imp) {
        // Slices are numbered from 1; the cast needs a float result.
        return (FloatProcessor) new SOFIHandler().handleImageDataForSOFI(imp).getProcessor(1);
    }
}
