/*
 * correctPixels recomputes the class spreads with pixelCombinations, then chooses by the stored
 * name. Known PSF reweights with the given FWHM, Minimization reweights with the FWHM found by
 * smoothestFWHM, Std Corrections evens the class deviations, and any other name returns a plain
 * copy. getSigma reports the FWHM a Minimization run found, and otherwise the one passed in.
 */
package syvelin.java.engine;

import ij.IJ;
import ij.Prefs;
import syvelin.java.engine.CumulantCalc.crossCumulant.Kernel_XCSOFI2;

/**
 * Removes the sub-pixel class pattern of a cross-cumulant image. Pixel (X, Y) belongs to class
 * c = X % order + (Y % order)*order, whose pixel combination carries the distance factor
 * exp(-spread[c] / (2 s^2)) for a Gaussian PSF of standard deviation s = FWHM / 2.3548. The method
 * is NJ.QS.reweightMethod; sigma is always the PSF's FWHM in input pixels.
 */
public class PixelCorrections {

    private final float[] data;
    private final int width, height, order;
    private float sigma;
    private float[] spreads;

    public PixelCorrections(float[] data, int width, int height, int order, float sigma) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.order = order;
        this.sigma = sigma;
    }

    /** Returns a corrected copy of the data; the input is left unchanged. */
    public float[] correctPixels() {
        spreads = new float[order * order];
        // The stored repetitions setting must match the kernel that made the image, since the
        // spreads depend on it; the offsets are discarded.
        Kernel_XCSOFI2.pixelCombinations(order, Prefs.get("NJ.QS.allowReps", true),
                new int[2 * order * order * order], spreads);
        String method = Prefs.get("NJ.QS.reweightMethod", "Minimization");
        if (method.equals("Known PSF")) return reweight(sigma);
        if (method.equals("Minimization")) {
            sigma = smoothestFWHM();
            return reweight(sigma);
        }
        if (method.equals("Std Corrections")) return evenStds();
        return data.clone();
    }

    /** The PSF's FWHM in input pixels: the one given, or the one Minimization found. */
    public float getSigma() {
        return sigma;
    }

    private int classOf(int p) {
        // Order 2, width 10: p = 23 is (3, 2), so its class is 1 + 0*2 = 1.
        return (p % width) % order + ((p / width) % order) * order;
    }

    /** Divides each class by its distance factor for a PSF of this FWHM (input pixels). */
    private float[] reweight(float fwhm) {
        double s = fwhm / 2.3548;
        double[] w = new double[order * order];
        // Class (1, 0) at order 2 has spread 0.5. With FWHM 2.3548, s = 1 and the factor is
        // exp(0.25) = 1.284, while spread 0 gives 1.
        for (int c = 0; c < w.length; c++) w[c] = Math.exp(spreads[c] / (2 * s * s));
        float[] out = new float[data.length];
        for (int p = 0; p < out.length; p++) out[p] = (float) (data[p] * w[classOf(p)]);
        return out;
    }

    /** Sum of squared x and y neighbour differences over the sum of squares. */
    private double roughness(float[] im) {
        double diff = 0, sum = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = x + y * width;
                sum += im[p] * im[p];
                if (x + 1 < width) diff += (im[p + 1] - im[p]) * (im[p + 1] - im[p]);
                if (y + 1 < height) diff += (im[p + width] - im[p]) * (im[p + width] - im[p]);
            }
        }
        return diff / sum;
    }

    /** Grid search of the FWHM from 0.5 to 10 input pixels in steps of 0.1, then 0.01. */
    private float smoothestFWHM() {
        // best keeps the given value only if no roughness compares below Double.MAX_VALUE.
        float best = sigma, from = 0.5f, to = 10f, step = 0.1f;
        double least = Double.MAX_VALUE;
        for (int pass = 0; pass < 2; pass++) {
            // The 1e-4 slack keeps the end point despite float steps, giving 96 values in the
            // first pass.
            for (int k = 0; from + k * step <= to + 1e-4f; k++) {
                double r = roughness(reweight(from + k * step));
                if (r < least) {
                    least = r;
                    best = from + k * step;
                }
            }
            from = Math.max(0.5f, best - step);
            // The second pass covers best ± 0.1 in steps of 0.01, e.g. 2.2 to 2.4 for 2.3, which
            // is 21 values.
            to = Math.min(10f, best + step);
            step /= 10;
        }
        if (best <= 0.5f || best >= 10f) IJ.log("Reweighting: FWHM search hit its limit, " + best);
        return best;
    }

    /** Scales each class so that its standard deviation is the whole image's. */
    private float[] evenStds() {
        int nc = order * order;
        double[] n = new double[nc + 1], s1 = new double[nc + 1], s2 = new double[nc + 1];
        for (int p = 0; p < data.length; p++) {
            // Each pixel counts in its class and in bucket nc, which stands for the whole image.
            for (int c : new int[]{classOf(p), nc}) {
                n[c]++;
                s1[c] += data[p];
                s2[c] += data[p] * data[p];
            }
        }
        double[] std = new double[nc + 1];
        for (int c = 0; c <= nc; c++) {
            // Population variance as E[x^2] - E[x]^2, clamped at 0 against rounding.
            std[c] = Math.sqrt(Math.max(s2[c] / n[c] - s1[c] * s1[c] / (n[c] * n[c]), 0));
        }
        float[] out = new float[data.length];
        for (int p = 0; p < out.length; p++) {
            double sc = std[classOf(p)];
            // A class with std 2 in an image with std 4 is doubled, mean included; a flat class is
            // left as it is.
            out[p] = sc > 0 ? (float) (data[p] * std[nc] / sc) : data[p];
        }
        return out;
    }
}
