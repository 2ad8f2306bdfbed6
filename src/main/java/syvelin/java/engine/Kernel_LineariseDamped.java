/*
 * setup derives the Gaussian weights and buffers and must run first. linearise does the
 * Richardson-Lucy updates on the host and calls blur for every convolution; blur copies its input
 * into dataIn, runs the kernel over rows into dataTmp and then over columns into dataOut, and
 * returns a copy. linearise disposes the kernel at its end.
 */
package syvelin.java.engine;

import com.aparapi.Kernel;
import com.aparapi.Range;

import ij.IJ;
import ij.Prefs;

/**
 * Richardson-Lucy deconvolution of a SOFI image with the Gaussian PSF of its order, optionally
 * damped where data and model agree within the noise, then optionally linearised (n-th root) and
 * reconvolved. run() is a separable Gaussian blur; horizontalPass picks which of its two passes runs.
 */
public class Kernel_LineariseDamped extends Kernel {

    float[] dataIn;
    /**
     * Holds the row pass result; it stays on the device between the two passes and is never
     * fetched.
     */
    float[] dataTmp;
    float[] dataOut;
    float[] weights;
    int width;
    int height;
    int radius;
    boolean horizontalPass;

    private float[] data;
    private int order;
    private int iterations;
    private boolean verbose;
    private boolean damped;
    /**
     * Set by blur, so the GPU warning appears only if the kernel actually ran.
     */
    private boolean ran;
    /** The damping weight reaches 1 where |data - model| is T times the noise level. */
    private static final float T = 2f;

    /**
     * sigma is the microscope PSF's FWHM in input pixels. When verbose is true each iteration's
     * mean relative change is logged.
     */
    public void setup(float[] data, int width, int height, int order, int method, int iterations, float sigma,
                      boolean verbose, boolean damped) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.order = order;
        this.iterations = iterations;
        this.verbose = verbose;
        this.damped = damped;
        // Order n: s/sqrt(n) input pixels, which is s*sqrt(n) pixels on the n times finer grid.
        double s = sigma / 2.3548;
        double sd = (method == 1 || method == 2) ? s * Math.sqrt(this.order) : s / Math.sqrt(this.order);
        // Sigma 3 at order 4 gives s = 1.274. Methods 1 and 2 then use 2.548 and radius 8; the
        // others use 0.637 and radius 2.
        radius = (int) Math.ceil(3 * sd);
        weights = new float[2 * radius + 1];
        double sum = 0;
        for (int k = -radius; k <= radius; k++) {
            double g = Math.exp(-k * k / (2 * sd * sd));
            weights[k + radius] = (float) g;
            sum += g;
        }
        // The weights sum to 1, and with edge clamping a constant image stays constant.
        for (int k = 0; k < weights.length; k++) weights[k] /= sum;
        dataIn = new float[width * height];
        dataTmp = new float[width * height];
        dataOut = new float[width * height];
        if (Prefs.get("NJ.QS.kernelMode", false)) setExecutionMode(Kernel.EXECUTION_MODE.JTP);
        setExplicit(true);
        put(weights);
        put(dataTmp);
        // Every blur sends dataIn again; the other buffers are sent only here.
        put(dataOut);
    }

    public float[] linearise() {
        int n = width * height;
        ran = false;
        float[] d = new float[n];
        float[] x = new float[n];
        // Clipping makes every update factor non-negative, so x stays non-negative through the
        // iterations.
        for (int p = 0; p < n; p++) d[p] = x[p] = Math.max(data[p], 0f);

        // Noise level: a robust standard deviation (1.4826 * median absolute deviation) of
        // data - blur(data), before clipping, so the image's own structure hardly counts as noise.
        float noise = 0;
        // Noise stays zero when undamped or with no iterations, and comes out zero for a flat
        // residual; either way damping is off below.
        if (damped && iterations > 0) {
            float[] r = blur(data);
            for (int p = 0; p < n; p++) r[p] = data[p] - r[p];
            float med = median(r);
            for (int p = 0; p < n; p++) r[p] = Math.abs(r[p] - med);
            noise = 1.4826f * median(r);
            if (verbose) IJ.log("R-L noise level " + noise);
        }

        float[] ratio = new float[n];
        for (int it = 0; it < iterations; it++) {
            float[] m = blur(x);
            for (int p = 0; p < n; p++) {
                // Where the model is zero or negative, the pixel is left as it is.
                float r = m[p] > 0 ? d[p] / m[p] : 1f;
                if (noise > 0) {
                    float e = (d[p] - m[p]) / (T * noise);
                    // With noise 5, |d - m| = 5 gives e = 0.5 and weight 0.25, so a ratio of 1.2
                    // becomes 1.05; from a difference of 10 on, the full ratio applies.
                    r = 1f + Math.min(1f, e * e) * (r - 1f);
                }
                ratio[p] = r;
            }
            // The Gaussian is symmetric, so blurring the ratio also serves as the correlation
            // step.
            float[] c = blur(ratio);
            double change = 0, total = 0;
            for (int p = 0; p < n; p++) {
                float v = x[p] * c[p];
                if (verbose) {
                    change += Math.abs(v - x[p]);
                    total += Math.abs(x[p]);
                }
                x[p] = v;
            }
            if (verbose) IJ.log("R-L iteration " + (it + 1) + ": mean relative change " + (total > 0 ? change / total : 0));
        }

        if (Prefs.get("NJ.QS.linearise", false)) {
            // Order 4 turns 16 into 2.
            for (int p = 0; p < n; p++) x[p] = (float) Math.pow(Math.max(x[p], 0f), 1.0 / order);
        }
        if (Prefs.get("NJ.QS.reconvolve", false)) x = blur(x);

        // ran stays false with no iterations and no reconvolution, when no warning is due.
        if (ran && !getExecutionMode().equals(Kernel.EXECUTION_MODE.GPU)) {
            IJ.log("WARNING! Did not execute on the GPU!\nTry smaller block size");
        }
        dispose();
        return x;
    }

    /** Sorts a in place. */
    private static float median(float[] a) {
        java.util.Arrays.sort(a);
        // Averages the two middle values for even lengths, e.g. indices 1 and 2 of four.
        return 0.5f * (a[(a.length - 1) / 2] + a[a.length / 2]);
    }

    /** Returns a new array holding src blurred by the Gaussian. */
    private float[] blur(float[] src) {
        System.arraycopy(src, 0, dataIn, 0, dataIn.length);
        put(dataIn);
        horizontalPass = true;
        execute(Range.create(width * height));
        horizontalPass = false;
        execute(Range.create(width * height));
        get(dataOut);
        ran = true;
        // The next blur overwrites dataOut, so callers get their own copy.
        return dataOut.clone();
    }

    @Override
    public void run() {
        int p = getGlobalId();
        int y = p / width;
        int x = p - y * width;
        float sum = 0;
        if (horizontalPass) {
            for (int k = -radius; k <= radius; k++) {
                // Reads past a row end repeat the edge pixel.
                sum += weights[k + radius] * dataIn[y * width + min(max(x + k, 0), width - 1)];
            }
            dataTmp[p] = sum;
        } else {
            for (int k = -radius; k <= radius; k++) {
                sum += weights[k + radius] * dataTmp[min(max(y + k, 0), height - 1) * width + x];
            }
            dataOut[p] = sum;
        }
    }
}
