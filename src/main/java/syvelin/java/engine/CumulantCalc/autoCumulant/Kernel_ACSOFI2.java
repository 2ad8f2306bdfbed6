package syvelin.java.engine.CumulantCalc.autoCumulant;

import com.aparapi.Kernel;
import com.aparapi.Range;

import ij.IJ;
import ij.Prefs;

/**
 * Computes a per-pixel second-order auto-cumulant over time, from the trace's central moments.
 * Kernel_ACSOFI3 to 8 raise the order. It runs one work item per input pixel and keeps only pixels
 * inside the margins.
 */
public class Kernel_ACSOFI2 extends Kernel {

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
  int order = 2;

  public float[] SOFIAlgorithm(float[] data, int width, int height, int frames, int xMargin1, int yMargin1, int xMargin2,
          int yMargin2, int interiorWidth, int interiorHeight) {

      this.data = data;
      this.width = width;
      this.height= height;
      this.widthHeight = this.width * this.height;
      this.xMargin1 = xMargin1;
      this.yMargin1 = yMargin1;
      this.xMargin2 = xMargin2;
      this.yMargin2 = yMargin2;
      this.nFrames = frames;
      this.interiorWidth = interiorWidth;
      this.interiorHeight = interiorHeight;
      this.interiorWidthHeight = interiorWidth*interiorHeight;

      dataOut = new float[interiorWidthHeight];
      if (Prefs.get("NJ.QS.kernelMode",false)) setExecutionMode(Kernel.EXECUTION_MODE.JTP);

      setExplicit(true);
      put(this.data);
      put(dataOut);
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

    float ave=0;
    for (int t=0; t<nFrames; t++){
        ave += (data[p+t*widthHeight]-data[p])/nFrames;
    }
    // Summing the differences from the first frame keeps the mean exact to float precision.
    ave += data[p];

    // corr[m] is the m-th moment of the centred trace
    float[] corr = new float[order+1];
    for (int t=0; t<nFrames; t++){
      float centred = data[p+t*widthHeight]-ave;
      float power = 1;
      for (int m=1; m<=order; m++){
        power *= centred;
        corr[m] += power/nFrames;
      }
    }

    // cumulant[m] = corr[m] - sum over l < m of C(m-1, l-1) cumulant[l] corr[m-l]
    float[] cumulant = new float[order+1];
    for (int m=1; m<=order; m++){
      cumulant[m] = corr[m];
      float binomial = 1;
      for (int l=1; l<m; l++){
        cumulant[m] -= binomial*cumulant[l]*corr[m-l];
        binomial = binomial*(m-l)/l;
      }
    }

    if (x>=xMargin1 && x<width-xMargin2 && y>=yMargin1 && y<height-yMargin2){
      dataOut[pout] = abs(cumulant[order]);
    }
  }
}
