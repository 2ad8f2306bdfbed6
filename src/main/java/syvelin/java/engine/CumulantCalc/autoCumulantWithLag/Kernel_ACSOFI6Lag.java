/*
 * The two passes share the data buffer on the device. The first overwrites each pixel's trace with
 * its deviations from the mean over all frames; the second reads order frames spaced lag apart per
 * window and writes the absolute joint cumulant. Subclasses set order, and lag where needed, in
 * their constructors. runPasses reads both, so they must be final before SOFIAlgorithm runs.
 */
package syvelin.java.engine.CumulantCalc.autoCumulantWithLag;

import com.aparapi.Range;

import syvelin.java.engine.CumulantCalc.Kernel_AVE;

/**
 * Per-pixel sixth-order auto-cumulant with lags of one to five frames: the joint cumulant of the
 * trace and its lagged copies, from the joint moments of every subset of them. It runs in Kernel_AVE's
 * SOFIAlgorithm, in two passes: centring first, then the moments. Kernel_ACSOFI7Lag to 9Lag raise
 * the order, and the cross-cumulant kernels build on it with reads from neighbouring pixels instead
 * of later frames.
 */
public class Kernel_ACSOFI6Lag extends Kernel_AVE {

    /**
     * Chooses which pass run performs; the host sets it before each execute.
     */
    boolean subtractMeanPass;
    /** Frames in the whole trace, on whose mean every frame read is centred. */
    int allFrames;
    /** Number of reads combined, and the frames between successive reads (0 reads one frame). */
    protected int order = 6;
    protected int lag = 1;

    @Override
    protected void runPasses() {
        allFrames = nFrames;
        // The last window's last read is frame allFrames-1, e.g. 100 frames at order 6 give 95 windows.
        nFrames = allFrames - lag * (order - 1);
        // The second pass relies on the first having already centred data in the shared buffer.
        subtractMeanPass = true;
        execute(Range.create(widthHeight));
        subtractMeanPass = false;
        execute(Range.create(widthHeight));
    }

    @Override
    public void run() {
        int p = getGlobalId();
        int y = p / width;
        int x = p - y * width;

        int xout = x - xMargin1; //Index in output array
        int yout = y - yMargin1;
        int pout = xout + yout * interiorWidth;

        if (subtractMeanPass) {
            subtractMean(p);
        } else if (x >= xMargin1 && x < width - xMargin2 && y >= yMargin1 && y < height - yMargin2) {
            cumulantCalculation(p, x, y, pout);
        }
    }

    /**
     * Takes the mean over allFrames, dividing each term by it, then subtracts that mean in place,
     * so the second pass sees centred values.
     */
    private void subtractMean(int p) {

        float ave = 0;
        for (int t = 0; t < allFrames; t++) {
            ave += data[p + t * widthHeight] / allFrames;
        }

        for (int t = 0; t < allFrames; t++) {
            data[p + t * widthHeight] = data[p + t * widthHeight] - ave;
        }
    }

    protected void cumulantCalculation(int p, int x, int y, int pout) {
        int[] reads = new int[order];
        for (int k = 0; k < order; k++) {
            // With order 6 and lag 1, window t reads frames t to t+5; jointCumulant adds the
            // t*widthHeight offset.
            reads[k] = p + k * lag * widthHeight; // lag temporal dimension by k indices
        }
        dataOut[pout] = abs(jointCumulant(reads));
    }

    /**
     * Joint cumulant of the centred traces starting at the given data addresses, over nFrames
     * frames. Subset s of the reads is bit set s; its moment is the mean of the product of its reads,
     * and its cumulant is the moment less, for each proper part B of s holding s's lowest read, the
     * cumulant of B times the moment of the rest.
     */
    protected float jointCumulant(int[] reads) {
        // Order 6 gives 64 subsets, so each work item holds three 64-float arrays.
        int subsets = 1 << reads.length;
        float[] product = new float[subsets];
        float[] moment = new float[subsets];
        float[] cumulant = new float[subsets];
        product[0] = 1;
        for (int t = 0; t < nFrames; t++) {
            for (int s = 1; s < subsets; s++) {
                int k = Integer.numberOfTrailingZeros(s);
                // Dropping the lowest read from s leaves a smaller index already filled this
                // frame; e.g. s = 0b1010 multiplies product[0b1000] by read 1.
                product[s] = product[s & (s - 1)] * data[reads[k] + t * widthHeight];
                moment[s] += product[s] / nFrames;
            }
        }
        for (int s = 1; s < subsets; s++) {
            int lowest = s & -s;
            int rest = s ^ lowest;
            cumulant[s] = moment[s];
            // Runs over the subsets of rest downwards, ending with the empty one. part | lowest is
            // below s, so its cumulant is already done. For s = 0b111 this subtracts c[101]m[010],
            // c[011]m[100] and c[001]m[110].
            for (int part = (rest - 1) & rest; rest != 0; part = (part - 1) & rest) {
                cumulant[s] -= cumulant[part | lowest] * moment[rest ^ part];
                if (part == 0) break;
            }
        }
        return cumulant[subsets - 1];
    }
}
