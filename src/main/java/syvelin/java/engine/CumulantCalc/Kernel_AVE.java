package syvelin.java.engine.CumulantCalc;

import com.aparapi.Kernel;
import com.aparapi.Range;

import ij.IJ;
import ij.Prefs;

/**
 * Computes the per-pixel mean over time. It runs one work item per input pixel and keeps only
 * pixels inside the margins, each written outScale x outScale times so that the average can stand
 * on the cross-cumulant grid.
 */
public class Kernel_AVE extends Kernel {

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
  int outScale;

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

    int xout = (x - xMargin1)*outScale; //Index in output array
    int yout = (y - yMargin1)*outScale;

    float ave=0;
    for (int t=0; t<nFrames; t++){
        ave += data[p+t*widthHeight]/nFrames;
    }

    if (x>=xMargin1 && x<width-xMargin2 && y>=yMargin1 && y<height-yMargin2){
      for (int j=0; j<outScale; j++){
        for (int i=0; i<outScale; i++){
          dataOut[xout+i+(yout+j)*interiorWidth*outScale] = ave;
        }
      }
    }
  }
}
