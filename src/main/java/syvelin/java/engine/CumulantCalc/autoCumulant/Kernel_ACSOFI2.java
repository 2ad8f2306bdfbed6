/*
 * Each work item accumulates the first order moments of its centred trace in one time loop,
 * converts them to cumulants with the recursion below, and writes the absolute value of the
 * highest one.
 */
package syvelin.java.engine.CumulantCalc.autoCumulant;

import syvelin.java.engine.CumulantCalc.Kernel_AVE;

/**
 * Computes a per-pixel second-order auto-cumulant over time, from the trace's central moments.
 * Kernel_ACSOFI3 to 8 raise the order. It runs in Kernel_AVE's SOFIAlgorithm, one work item per
 * input pixel, and keeps only pixels inside the margins.
 */
public class Kernel_ACSOFI2 extends Kernel_AVE {

  /**
   * Subclass constructors set this before SOFIAlgorithm; it sizes both per-item arrays.
   */
  int order = 2;

  @Override
  public void run() {
    int p = getGlobalId();
    int y = p/width;
    int x = p-y*width;

    int xout = x - xMargin1; //Index in output array
    int yout = y - yMargin1;
    int pout = xout + yout*interiorWidth;

    float ave = mean(p);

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
        // Advances C(m-1, l-1) to C(m-1, l); for m = 4 the factors used are 1, 3, 3.
        binomial = binomial*(m-l)/l;
      }
    }

    if (x>=xMargin1 && x<width-xMargin2 && y>=yMargin1 && y<height-yMargin2){
      // For order 2 this is corr[2] - corr[1]^2, the variance, since corr[1] is near zero after
      // centring.
      dataOut[pout] = abs(cumulant[order]);
    }
  }
}
