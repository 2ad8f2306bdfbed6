/*
 * The constructor sets lag to 0, so nFrames stays the full frame count; it also sets outScale to
 * order and fills offsets once. Each in-margin work item then loops over the order*order sub-pixel
 * classes, builds each class's reads from its offsets and writes one output pixel per class.
 */
package syvelin.java.engine.CumulantCalc.crossCumulant;

import syvelin.java.engine.CumulantCalc.autoCumulantWithLag.Kernel_ACSOFI6Lag;

/**
 * Per-pixel second-order cross-cumulant on a grid order times finer: output pixel
 * (order*x + i, order*y + j) is the joint cumulant of the traces of order pixels whose offsets from
 * (x, y) sum to (i, j), so their centroid is (x + i/order, y + j/order). A pixel may be used more
 * than once. The centring and moments are those of Kernel_ACSOFI6Lag, with every read in the same
 * frame; reads past the data's edge are clamped to it. Kernel_XCSOFI3 to 6 raise the order, and
 * the crossCumulantNoRep kernels use distinct pixels only.
 */
public class Kernel_XCSOFI2 extends Kernel_ACSOFI6Lag {

    /** dx, dy of read k of sub-pixel class c at 2*(c*order + k), from pixelCombinations. */
    int[] offsets;

    public Kernel_XCSOFI2() {
        this(2, true);
    }

    protected Kernel_XCSOFI2(int order, boolean allowReps) {
        this.order = order;
        lag = 0;
        outScale = order;
        // Holds order*order classes with order reads each and two coordinates per read: 432 ints
        // at order 6.
        offsets = new int[2 * order * order * order];
        // Only offsets is kept; the spreads array is discarded here.
        pixelCombinations(order, allowReps, offsets, new float[order * order]);
    }

    @Override
    protected void cumulantCalculation(int p, int x, int y, int pout) {
        int[] reads = new int[order];
        for (int c = 0; c < order * order; c++) {
            for (int k = 0; k < order; k++) {
                int xRead = min(max(x + offsets[2 * (c * order + k)], 0), width - 1);
                int yRead = min(max(y + offsets[2 * (c * order + k) + 1], 0), height - 1);
                reads[k] = xRead + yRead * width;
            }
            // These are column c % order and row c / order of the order x order block; at order 3,
            // class 5 lands in column 2, row 1.
            int xout = order * (x - xMargin1) + c % order;
            int yout = order * (y - yMargin1) + c / order;
            dataOut[xout + yout * interiorWidth * order] = abs(jointCumulant(reads));
        }
    }

    /**
     * The pixel combinations that the cross-cumulant kernels and PixelCorrections share. For each
     * sub-pixel class (i, j), at c = i + j*order, it picks order pixel offsets, each -1..+2 in x and
     * y, that sum to (i, j), with the least spread sum_k |r_k - (i, j)/order|^2; ties keep the first
     * found, searching the offsets in ascending order. Without repetitions the pixels are distinct.
     * Fills offsets as the kernels read them and spreads[c] with each class's spread.
     */
    public static void pixelCombinations(int order, boolean allowReps, int[] offsets, float[] spreads) {
        // A class that no combination reaches keeps this spread and leaves its offsets as passed
        // in.
        java.util.Arrays.fill(spreads, Float.MAX_VALUE);
        // Depth-first search over picks: index v is offset (v % 4 - 1, v / 4 - 1), so 5 is (0, 0).
        int[] pick = new int[order]; // indices 0..15 of the 4x4 offsets, in ascending order
        int k = 0;
        pick[0] = -1;
        while (k >= 0) {
            pick[k]++;
            if (pick[k] > 15) {
                k--;
            } else if (k < order - 1) {
                k++;
                // The +1 at the loop top makes picks non-decreasing with repetitions and strictly
                // increasing without, so each set of offsets is visited once.
                pick[k] = allowReps ? pick[k - 1] - 1 : pick[k - 1];
            } else {
                int xSum = 0, ySum = 0;
                for (int r = 0; r < order; r++) {
                    xSum += pick[r] % 4 - 1;
                    ySum += pick[r] / 4 - 1;
                }
                if (xSum < 0 || xSum >= order || ySum < 0 || ySum >= order) continue;
                int c = xSum + ySum * order;
                float spread = 0;
                for (int r = 0; r < order; r++) {
                    float dx = pick[r] % 4 - 1 - (float) xSum / order;
                    float dy = pick[r] / 4 - 1 - (float) ySum / order;
                    spread += dx * dx + dy * dy;
                }
                // For order 2 without repetitions, class (0, 0) first finds (-1,-1)+(1,1) at
                // spread 4, then (0,-1)+(0,1) at spread 2. The later (-1,0)+(1,0), also at spread
                // 2, is not kept.
                if (spread < spreads[c] - 1e-5f) {
                    spreads[c] = spread;
                    for (int r = 0; r < order; r++) {
                        offsets[2 * (c * order + r)] = pick[r] % 4 - 1;
                        offsets[2 * (c * order + r) + 1] = pick[r] / 4 - 1;
                    }
                }
            }
        }
    }
}
