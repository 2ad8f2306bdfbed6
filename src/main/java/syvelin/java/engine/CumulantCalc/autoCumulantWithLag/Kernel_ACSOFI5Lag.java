/*
 * Computes, per pixel, the absolute fifth-order auto-cumulant over five consecutive frames with
 * lags zero to four. SOFIAlgorithm logs that the lagged method is used, then runs the kernel twice
 * across one work item per frame pixel. The first pass subtracts each pixel's temporal mean from
 * data in place. The second averages the five-fold product, all ten triple products and all ten
 * pair products over the lagged windows, then combines them. Explicit transfers leave the
 * zero-mean data on the device for the second pass.
 */
package syvelin.java.engine.CumulantCalc.autoCumulantWithLag;

import com.aparapi.Kernel;
import com.aparapi.Range;

import ij.IJ;
import ij.Prefs;

public class Kernel_ACSOFI5Lag extends Kernel {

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
        IJ.log("using lag");


        subtractMeanPass = true;

        this.data = data;
        this.width = width; // todo: should only need either width or widthHeight - which ever is faster
        this.height = height;
        this.widthHeight = this.width * this.height;
        this.xMargin1 = xMargin1;
        this.yMargin1 = yMargin1;
        this.xMargin2 = xMargin2;
        this.yMargin2 = yMargin2;
        // Four fewer than the frames, so t+4 stays inside the stack; 10 frames give six windows
        // starting at t=0 to 5.
        this.nFrames = frames - 4;
        this.interiorWidth = interiorWidth;
        this.interiorHeight = interiorHeight;
        this.interiorWidthHeight = interiorWidth * interiorHeight;

        dataOut = new float[interiorWidthHeight];
        if (Prefs.get("NJ.QS.kernelMode", false)) setExecutionMode(Kernel.EXECUTION_MODE.JTP);

        setExplicit(true);
        put(this.data);
        put(dataOut);
        execute(Range.create(widthHeight));
        // Switches run to the cumulant branch; data is not put again, so this pass reads the
        // mean-subtracted device copy.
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

    private void subtractMean(int p) {

        float ave = 0;
        // The mean covers all nFrames+4 frames; each item changes only its own pixel, so items
        // never race.
        for (int t = 0; t < nFrames + 4; t++) {
            ave += data[p + t * widthHeight] / (nFrames + 4);
        }

        for (int t = 0; t < nFrames + 4; t++) {
            data[p + t * widthHeight] = data[p + t * widthHeight] - ave;
        }
    }

    private void cumulantCalculation(int p, int x, int y, int pout) {

        float ABCDE = 0;

        // Each triple is named by the lagged samples it multiplies, and its pair partner uses the
        // two samples left over; for example, ABE pairs with CD.
        float ABC = 0;
        float ABD = 0;
        float ABE = 0;
        float ACD = 0;
        float ACE = 0;
        float ADE = 0;
        float BCD = 0;
        float BCE = 0;
        float BDE = 0;
        float CDE = 0;

        float AB = 0;
        float AC = 0;
        float AD = 0;
        float AE = 0;
        float BC = 0;
        float BD = 0;
        float BE = 0;
        float CD = 0;
        float CE = 0;
        float DE = 0;

        // All twenty-one averages run over the same windows; with fewer than five frames the loop
        // is skipped and every one stays 0.
        for (int t = 0; t < nFrames; t++) {
            float A = data[p + t * widthHeight];
            float B = data[p + (t + 1) * widthHeight]; // lag temporal dimension by one index
            float C = data[p + (t + 2) * widthHeight]; // lag temporal dimension by two index
            float D = data[p + (t + 3) * widthHeight]; // lag temporal dimension by three index
            float E = data[p + (t + 4) * widthHeight]; // lag temporal dimension by four index
            
            ABCDE += A * B * C * D * E / nFrames;
            
            ABC += A * B * C / nFrames;
            ABD += A * B * D / nFrames;
            ABE += A * B * E / nFrames;
            ACD += A * C * D / nFrames;
            ACE += A * C * E / nFrames;
            ADE += A * D * E / nFrames;
            BCD += B * C * D / nFrames;
            BCE += B * C * E / nFrames;
            BDE += B * D * E / nFrames;
            CDE += C * D * E / nFrames;

            AB += A * B / nFrames;
            AC += A * C / nFrames;
            AD += A * D / nFrames;
            AE += A * E / nFrames;
            BC += B * C / nFrames;
            BD += B * D / nFrames;
            BE += B * E / nFrames;
            CD += C * D / nFrames;
            CE += C * E / nFrames;
            DE += D * E / nFrames;
        }

        if (x >= xMargin1 && x < width - xMargin2 && y >= yMargin1 && y < height - yMargin2) {
            // For zero-mean variables the fifth cumulant is the fifth moment minus, for each of
            // the ten splits into a pair and a triple, the product of their averages; each
            // negative term here is one such split.
            dataOut[pout] = abs(-BCD*AE-ACD*BE-CD*ABE-ABD*CE-BD*ACE-AD*BCE-ABC*DE-BC*ADE-AC*BDE-AB*CDE+ABCDE);
        }
    }
}
