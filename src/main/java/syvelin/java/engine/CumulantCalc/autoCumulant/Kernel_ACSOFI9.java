/*
 * Computes, for every pixel of a frame stack, the absolute ninth-order cumulant of its intensity
 * over time and returns it as an image cropped by the margins. SOFIAlgorithm stores the sizes in
 * fields, sends the stack and a zeroed output to the device, and runs one work item per pixel of a
 * full frame. Each item (run) finds its pixel's temporal mean, gathers central moments, and writes
 * a result only when the pixel lies inside the margins.
 */
package syvelin.java.engine.CumulantCalc.autoCumulant;

import com.aparapi.Kernel;
import com.aparapi.Range;

import ij.IJ;
import ij.Prefs;

public class Kernel_ACSOFI9 extends Kernel {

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

  public float[] SOFIAlgorithm(float[] data, int width, int height, int frames, int xMargin1, int yMargin1, int xMargin2,
          int yMargin2, int interiorWidth, int interiorHeight) {

      this.data = data;
      this.width = width; // todo: should only need either width or widthHeight - which ever is faster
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
      // When this preference is true, execution is forced onto the Java thread pool instead of the
      // GPU.
      if (Prefs.get("NJ.QS.kernelMode",false)) setExecutionMode(Kernel.EXECUTION_MODE.JTP);

      // In explicit mode only put and get move arrays, so dataOut must be fetched after execute.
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
    // The global id is the pixel's index within one frame, split here into column x and row y.
    int p = getGlobalId();
    int y = p/width;
    int x = p-y*width;

    int xout = x - xMargin1; //Index in output array
    int yout = y - yMargin1;
    int pout = xout + yout*interiorWidth;

    float ave=0;
    for (int t=0; t<nFrames; t++){
        // Frames are stacked, so pixel p of frame t sits at p+t*widthHeight and data must hold
        // widthHeight*nFrames values.
        ave += (data[p+t*widthHeight]-data[p])/nFrames;
    }
    // Summing the differences from the first frame keeps the mean exact to float precision.
    ave += data[p];

    float corr2 = 0;
    float corr3 = 0;
    float corr4 = 0;
    float corr5 = 0;
    float corr6 = 0;
    float corr7 = 0;
    float corr9 = 0;

    // Each corrN ends as the Nth central moment over all frames. No eighth moment is gathered,
    // since in the ninth cumulant it could only multiply the first central moment, which is zero.
    for (int t=0; t<nFrames; t++){
      corr2 += pow((data[p+t*widthHeight]-ave),2)/nFrames;
      corr3 += pow((data[p+t*widthHeight]-ave),3)/nFrames;
      corr4 += pow((data[p+t*widthHeight]-ave),4)/nFrames;
      corr5 += pow((data[p+t*widthHeight]-ave),5)/nFrames;
      corr6 += pow((data[p+t*widthHeight]-ave),6)/nFrames;
      corr7 += pow((data[p+t*widthHeight]-ave),7)/nFrames;
      corr9 += pow((data[p+t*widthHeight]-ave),9)/nFrames;

    }

    // Margin pixels still compute but write nothing, so dataOut holds only the cropped region. If
    // nFrames is zero, both loops are skipped and the pixel gets abs(0).
    if (x>=xMargin1 && x<width-xMargin2 && y>=yMargin1 && y<height-yMargin2){
      // The ninth cumulant written in central moments, with corrN standing for the Nth moment.
      dataOut[pout] = abs(corr9-36*corr7*corr2-84*corr6*corr3-126*corr5*corr4
                    +756*corr5*pow(corr2,2)+2520*corr4*corr3*corr2+560*pow(corr3,3)-7560*corr3*pow(corr2,3));
    }
  }
}
