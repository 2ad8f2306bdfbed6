/*
 * SOFIAlgorithm stores the stack geometry and margins in fields, allocates dataOut, sends data and
 * dataOut to the device, calls runPasses and fetches dataOut back. Subclasses replace only
 * runPasses and run and read the same fields, so every field must be set before any pass runs.
 */
package syvelin.java.engine.CumulantCalc;

import com.aparapi.Kernel;
import com.aparapi.Range;

import ij.IJ;
import ij.Prefs;

/**
 * Computes the per-pixel mean over time. It runs one work item per input pixel and keeps only
 * pixels inside the margins, each written outScale x outScale times so that the average can stand
 * on the cross-cumulant grid. The auto-cumulant kernels build on it with their own run().
 */
public class Kernel_AVE extends Kernel {

  protected float[] dataOut;

  /**
   * The stack frame after frame: the value of pixel p in frame t is at p + t*widthHeight.
   */
  protected float[] data;
  protected int width;
  protected int height;
  protected int widthHeight;
  protected int nFrames;
  protected int xMargin1;
  protected int yMargin1;
  protected int xMargin2;
  protected int yMargin2;
  protected int interiorWidth;
  int interiorHeight;
  int interiorWidthHeight;
  protected int outScale;

  public Kernel_AVE() {
      this(1);
  }

  public Kernel_AVE(int outScale) {
      this.outScale = outScale;
  }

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

      dataOut = new float[interiorWidthHeight*outScale*outScale];
      // A stored preference runs the kernel on a Java thread pool instead.
      if (Prefs.get("NJ.QS.kernelMode",false)) setExecutionMode(Kernel.EXECUTION_MODE.JTP);

      // In explicit mode Aparapi moves buffers only on put and get, so both arrays are sent before
      // the passes and dataOut is fetched after them.
      setExplicit(true);
      put(this.data);
      put(dataOut);
      runPasses();
      get(dataOut);

      if(!getExecutionMode().equals(Kernel.EXECUTION_MODE.GPU)) {
          IJ.log("WARNING! Did not execute on the GPU!\nTry smaller block size");
      }

      return dataOut;
  }

  /** Runs one work item per input pixel; Kernel_ACSOFI6Lag centres the data in a first pass. */
  protected void runPasses() {
      execute(Range.create(widthHeight));
  }

  @Override
  public void run() {
    int p = getGlobalId();
    int y = p/width;
    int x = p-y*width;

    // Negative for margin pixels; it is used only after the bounds test below.
    int xout = (x - xMargin1)*outScale; //Index in output array
    int yout = (y - yMargin1)*outScale;

    float ave = mean(p);

    if (x>=xMargin1 && x<width-xMargin2 && y>=yMargin1 && y<height-yMargin2){
      for (int j=0; j<outScale; j++){
        for (int i=0; i<outScale; i++){
          // With outScale 2 and interiorWidth 10, output rows are 20 long, so input (xMargin1+3,
          // yMargin1+1) fills output indices 46, 47, 66 and 67.
          dataOut[xout+i+(yout+j)*interiorWidth*outScale] = ave;
        }
      }
    }
  }

  protected float mean(int p) {
    float ave=0;
    for (int t=0; t<nFrames; t++){
        ave += (data[p+t*widthHeight]-data[p])/nFrames;
    }
    // Summing the differences from the first frame keeps the mean exact to float precision.
    return ave + data[p];
  }
}
