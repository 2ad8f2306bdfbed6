/*
 * Computes, per pixel, the absolute fourth-order auto-cumulant over four consecutive frames with
 * lags zero to three. SOFIAlgorithm runs the kernel twice across one work item per frame pixel.
 * The first pass removes each pixel's temporal mean from data in place. The second averages the
 * four-fold product and all six pairwise products over the lagged windows, then combines them. The
 * pair terms yield the cumulant only for zero-mean data, so the passes must run in this order.
 */
package syvelin.java.engine.CumulantCalc.autoCumulantWithLag;

import com.aparapi.Kernel;
import com.aparapi.Range;

import ij.IJ;
import ij.Prefs;

public class Kernel_ACSOFI4Lag extends Kernel {

    float[] dataOut;

    float[] data;
    int width;
    int height;
    int widthHeight;
    int nFrames;
    int xMargin1;
    int yMargin1;
    int xMargin2;
    int yMargin2;
    int interiorWidth;
    int interiorHeight;
    int interiorWidthHeight;
    boolean subtractMeanPass;

    public float[] SOFIAlgorithm(float[] data, int width, int height, int frames, int xMargin1, int yMargin1, int xMargin2,
                                 int yMargin2, int interiorWidth, int interiorHeight) {

        subtractMeanPass = true;

        this.data = data;
        this.width = width; // todo: should only need either width or widthHeight - which ever is faster
        this.height = height;
        this.widthHeight = this.width * this.height;
        this.xMargin1 = xMargin1;
        this.yMargin1 = yMargin1;
        this.xMargin2 = xMargin2;
        this.yMargin2 = yMargin2;
        // Three fewer than the frames keeps index t+3 within the stack; for example, 20 frames
        // give 17 windows, the last covering frames 16 to 19.
        this.nFrames = frames - 3;
        this.interiorWidth = interiorWidth;
        this.interiorHeight = interiorHeight;
        this.interiorWidthHeight = interiorWidth * interiorHeight;

        dataOut = new float[interiorWidthHeight];
        if (Prefs.get("NJ.QS.kernelMode", false)) setExecutionMode(Kernel.EXECUTION_MODE.JTP);

        setExplicit(true);
        put(this.data);
        put(dataOut);
        execute(Range.create(widthHeight));
        // The device keeps the zero-mean data from the first execute, since explicit mode
        // transfers nothing unless put or get is called.
        subtractMeanPass = false;
        execute(Range.create(widthHeight));
        get(dataOut);

        if (!getExecutionMode().equals(Kernel.EXECUTION_MODE.GPU)) {
            IJ.log("WARNING! Did not execute on the GPU!\nTry smaller block size");
        }

        return dataOut;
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
        } else {
            cumulantCalculation(p, x, y, pout);
        }

    }

    /**
     * Work items share no samples, as each reads and writes only its own pixel across all frames.
     */
    private void subtractMean(int p) {

        float ave = 0;
        for (int t = 0; t < nFrames + 3; t++) {
            ave += data[p + t * widthHeight] / (nFrames + 3);
        }

        for (int t = 0; t < nFrames + 3; t++) {
            data[p + t * widthHeight] = data[p + t * widthHeight] - ave;
        }
    }

    private void cumulantCalculation(int p, int x, int y, int pout) {

        float ABCD = 0;
        
        float AB = 0;
        float CD = 0;
        float AC = 0;
        float BD = 0;
        float AD = 0;
        float BC = 0;

        // Every accumulator averages over the same nFrames windows, so the products below combine
        // moments of matching sample sets.
        for (int t = 0; t < nFrames; t++) {
            float A = data[p + t * widthHeight];
            float B = data[p + (t + 1) * widthHeight]; // lag temporal dimension by one index
            float C = data[p + (t + 2) * widthHeight]; // lag temporal dimension by two index
            float D = data[p + (t + 3) * widthHeight]; // lag temporal dimension by three index
            ABCD += A * B * C * D / nFrames;
            AB += A * B / nFrames;
            CD += C * D / nFrames;
            AC += A * C / nFrames;
            BD += B * D / nFrames;
            AD += A * D / nFrames;
            BC += B * C / nFrames;
        }

        if (x >= xMargin1 && x < width - xMargin2 && y >= yMargin1 && y < height - yMargin2) {
            // The fourth moment minus the three ways of splitting four lagged samples into two
            // pairs, which is the fourth cumulant of zero-mean variables. Fewer than four frames
            // skip the loop and yield 0.
            dataOut[pout] = abs(ABCD - AB * CD - AC * BD - AD * BC);
        }
    }
}
