/*
 * Computes, per pixel, the absolute second-order auto-cumulant with a one-frame lag: the mean
 * product of each frame's zero-mean value with the next frame's. SOFIAlgorithm runs the same
 * kernel twice over one work item per frame pixel. The first execute, with subtractMeanPass true,
 * removes each pixel's temporal mean from data in place. The second multiplies neighbouring frames
 * and writes the result for pixels inside the margins. The order matters because the products
 * assume zero-mean data.
 */
package syvelin.java.engine.CumulantCalc.autoCumulantWithLag;

import com.aparapi.Kernel;
import com.aparapi.Range;

import ij.IJ;
import ij.Prefs;

public class Kernel_ACSOFI2Lag extends Kernel {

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
      this.height= height;
      this.widthHeight = this.width * this.height;
      this.xMargin1 = xMargin1;
      this.yMargin1 = yMargin1;
      this.xMargin2 = xMargin2;
      this.yMargin2 = yMargin2;
      // nFrames counts lagged pairs, one fewer than the frames; for example, 100 frames give pairs
      // (0,1) through (98,99).
      this.nFrames = frames-1;
      this.interiorWidth = interiorWidth;
      this.interiorHeight = interiorHeight;
      this.interiorWidthHeight = interiorWidth*interiorHeight;

      dataOut = new float[interiorWidthHeight];
      if (Prefs.get("NJ.QS.kernelMode",false)) setExecutionMode(Kernel.EXECUTION_MODE.JTP);

      setExplicit(true);
      put(this.data);
      put(dataOut);
      execute(Range.create(widthHeight));
      // Explicit mode leaves data on the device between the two executes, so the second pass sees
      // the mean-subtracted values without another put.
      subtractMeanPass = false;
      execute(Range.create(widthHeight));
      get(dataOut);

      if(!getExecutionMode().equals(Kernel.EXECUTION_MODE.GPU)) {
          IJ.log("WARNING! Did not execute on the GPU!\nTry smaller block size");
      }

      return dataOut;
  }

  @Override
  public void run() {
    int p = getGlobalId();
    int y = p/width;
    int x = p-y*width;

    int xout = x - xMargin1; //Index in output array
    int yout = y - yMargin1;
    int pout = xout + yout*interiorWidth;

    if (subtractMeanPass) {
        subtractMean(p);
    } else {
        cumulantCalculation(p, x, y, pout );
    }

  }

  /**
   * Each work item touches only its own pixel in every frame, so the in-place subtraction needs no
   * coordination between items.
   */
  private void subtractMean(int p) {

        float ave = 0;
        for (int t=0; t<nFrames+1; t++){
            ave += data[p+t*widthHeight]/(nFrames+1);
        }

        for (int t=0; t<nFrames+1; t++){
            data[p+t*widthHeight] = data[p+t*widthHeight] - ave;
        }
    }

  private void cumulantCalculation(int p, int x, int y, int pout) {

        float AB = 0;
        for (int t=0; t<nFrames; t++){
            float A = data[p+t*widthHeight];
            float B = data[p+(t+1)*widthHeight]; // lag temporal dimension by one index
            AB += A*B/nFrames;
        }

        // With one frame or fewer the loop never runs, and an interior pixel gets 0.
        if (x>=xMargin1 && x<width-xMargin2 && y>=yMargin1 && y<height-yMargin2){
          dataOut[pout] = abs(AB);
        }
    }
}
