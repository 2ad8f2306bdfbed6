/*
 * Turns an ImageJ image stack into a stack with one SOFI result image per time point. It splits
 * the frames into time points, runs a cumulant kernel chosen from preferences on each, and stacks
 * the results. handleImageDataForSOFI reads the method, order, sigma and blocking preferences into
 * fields, and may let smartBlock size spatial blocks from available memory. It then sends each
 * time point either whole through passToKernelLauncher or tile by tile through
 * passBlocksToKernelLauncher. Both paths call launchSOFIKernels; when reweighting applies they
 * also crop the result, correct pixels with PixelCorrections, update sigma and optionally
 * deconvolve. The helpers read widthOut, heightOut, orderIdx and sigma, so the time-point loop
 * must set these fields before calling them.
 */
package syvelin.java.ImageHandelling;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.process.FloatProcessor;

import nanoj_common.java.aparapi.CLDevicesInfo;
import nanoj_common.java.array.ImageStackToFromArray;

import syvelin.java.engine.CumulantCalc.Kernel_AVE;
import syvelin.java.engine.CumulantCalc.autoCumulant.Kernel_ACSOFI2;
import syvelin.java.engine.CumulantCalc.autoCumulant.Kernel_ACSOFI3;
import syvelin.java.engine.CumulantCalc.autoCumulant.Kernel_ACSOFI4;
import syvelin.java.engine.CumulantCalc.autoCumulant.Kernel_ACSOFI5;
import syvelin.java.engine.CumulantCalc.autoCumulant.Kernel_ACSOFI6;
import syvelin.java.engine.CumulantCalc.autoCumulant.Kernel_ACSOFI7;
import syvelin.java.engine.CumulantCalc.autoCumulant.Kernel_ACSOFI8;
import syvelin.java.engine.CumulantCalc.autoCumulant.Kernel_ACSOFI9;
import syvelin.java.engine.CumulantCalc.autoCumulantWithLag.Kernel_ACSOFI2Lag;
import syvelin.java.engine.CumulantCalc.autoCumulantWithLag.Kernel_ACSOFI3Lag;
import syvelin.java.engine.CumulantCalc.autoCumulantWithLag.Kernel_ACSOFI4Lag;
import syvelin.java.engine.CumulantCalc.autoCumulantWithLag.Kernel_ACSOFI5Lag;
import syvelin.java.engine.CumulantCalc.autoCumulantWithLag.Kernel_ACSOFI6Lag;
import syvelin.java.engine.CumulantCalc.autoCumulantWithLag.Kernel_ACSOFI7Lag;
import syvelin.java.engine.CumulantCalc.autoCumulantWithLag.Kernel_ACSOFI8Lag;
import syvelin.java.engine.CumulantCalc.autoCumulantWithLag.Kernel_ACSOFI9Lag;
import syvelin.java.engine.CumulantCalc.crossCumulant.Kernel_XCSOFI2;
import syvelin.java.engine.CumulantCalc.crossCumulant.Kernel_XCSOFI3;
import syvelin.java.engine.CumulantCalc.crossCumulant.Kernel_XCSOFI4;
import syvelin.java.engine.CumulantCalc.crossCumulant.Kernel_XCSOFI5;
import syvelin.java.engine.CumulantCalc.crossCumulant.Kernel_XCSOFI6;
import syvelin.java.engine.CumulantCalc.crossCumulantNoRep.Kernel_XCSOFI2NoRep;
import syvelin.java.engine.CumulantCalc.crossCumulantNoRep.Kernel_XCSOFI3NoRep;
import syvelin.java.engine.CumulantCalc.crossCumulantNoRep.Kernel_XCSOFI4NoRep;
import syvelin.java.engine.CumulantCalc.crossCumulantNoRep.Kernel_XCSOFI5NoRep;
import syvelin.java.engine.CumulantCalc.crossCumulantNoRep.Kernel_XCSOFI6NoRep;
import syvelin.java.engine.Kernel_LineariseDamped;
import syvelin.java.engine.PixelCorrections;

/**
 * Holds the per-run settings and sizes as instance fields that handleImageDataForSOFI fills in and
 * the private helpers read and overwrite, so one instance should run one analysis at a time.
 */
public class SOFIHandler{

    //Initialisation
    int nFrames, width, height, widthHeight, nFramesOut, widthOut, heightOut, widthHeightOut;
    /**
     * Number of input frames that make up one output time point; a stored preference of 0 is
     * replaced by nFrames before use, so it is never 0 when it is used as a divisor.
     */
    int fPerTimePoint;
    /**
     * methodIdx selects the kernel family in launchSOFIKernels (0 auto, 1 cross, 2 averaging with
     * order); methods 1 and 2 enlarge the output by orderIdx in each direction.
     */
    int methodIdx, orderIdx;
    /**
     * Seeded from preferences, passed to PixelCorrections and replaced by its estimate, so each
     * time point starts from the sigma the previous one produced; after handleImageDataForSOFI it
     * holds the mean over time points.
     */
    float sigma;

    /**
     * Returns a stack with one slice per time point, or null when the image has a single frame and
     * a single slice; it logs each time point's sigma and their mean.
     */
    public ImageStack handleImageDataForSOFI(ImagePlus imp){

        //read variables
        if (imp.getNFrames()==1&&imp.getNSlices()==1){
            // Both the frame and slice counts are 1, so there is no time series to compute a
            // cumulant from.
            IJ.error("Only found 1 frame! \nCheck input image is a stack");
            return null;
        } else if(imp.getNFrames()==1){
            // The time series is stored along slices instead of frames, so slices are counted as
            // frames from here on.
            IJ.log("WARNING! Only found 1 frame. Using stack slices instead");
            nFrames = imp.getNSlices();
        }else{
            nFrames = imp.getNFrames();
        }
        width = imp.getWidth();
        height = imp.getHeight();
        widthHeight = width*height;

        sigma = (float) Prefs.get("NJ.QS.sigma", 3.0);
        methodIdx = (int) Prefs.get("NJ.QS.method", 1.0);
        orderIdx = (int) Prefs.get("NJ.QS.order", 4.0);
                    
        fPerTimePoint = (int) Prefs.get("NJ.QS.fpt", 0.0);
        if(fPerTimePoint==0){fPerTimePoint=nFrames;}//0 means all frames form a single time point
        
        // Ceiling division, so leftover frames form a shorter final time point, e.g. 1000 frames
        // with 300 per time point gives 1000%300=100, so 1000/300+1 = 4 time points.
        if (nFrames%fPerTimePoint!=0){
            nFramesOut = nFrames/fPerTimePoint + 1;
        }else{
            nFramesOut = nFrames/fPerTimePoint;
        }

        // One result image per time point, filled in the loop below and stacked at the end.
        FloatProcessor[] SOFItimepoints = new FloatProcessor[nFramesOut];
        
        //smart blocking. Used to keep memory usage low when opening big images.
        boolean blocked = false;
        // "Smart Blocking" recomputes block sizes and stores them in preferences; "Manual
        // Blocking" uses the block sizes already stored; any other value processes each time point
        // whole.
        String blockType = Prefs.get("NJ.QS.blockType", "Smart Blocking");
        if(blockType.equals("Smart Blocking")){
            blocked = true;
            // Must run after nFrames, width, height and fPerTimePoint are set, because it sizes
            // blocks from them.
            smartBlock();
        }else if (blockType.equals("Manual Blocking")){
            blocked = true;
        }

        // Sigma is recorded per time point here because the field is overwritten on every pass.
        float[] timePointSigma = new float[nFramesOut];

        //Loop through time points
        for (int timePoint=0; timePoint<nFramesOut; timePoint++){
            IJ.log("Time point " + (timePoint+1) + " analysis started...");

            // Example with 300 frames per time point: time point 3 (index 2) covers frames 600 to
            // 899, both ends inclusive.
            int firstFrame = fPerTimePoint*timePoint;
            int lastFrame = Math.min(fPerTimePoint*(timePoint+1)-1, nFrames-1);//clamps the last time point to the real number of frames

            // Recomputed on every time point because the reweighting path shrinks widthOut and
            // heightOut, so all time points keep the same size, which the output stack relies on.
            if(methodIdx==1||methodIdx==2){//output the X methods at size* order
                widthOut = width*orderIdx;
                heightOut = height*orderIdx;
            } else{
                widthOut = width;
                heightOut = height;
            }
            ImageStack timePointDataImsOut;
            // Copies this time point's frames into their own stack, so the launchers only see the
            // frames they should process.
            ImageStack timePointDataIms = timePointStackFromImp(imp, firstFrame, lastFrame);

            // Both launchers read widthOut, heightOut and sigma, and may shrink the sizes and
            // update sigma.
            if(blocked){
                timePointDataImsOut = passBlocksToKernelLauncher(timePointDataIms);
            }else{
                timePointDataImsOut = passToKernelLauncher(timePointDataIms);
            }
            // Without reweighting the sigma field is unchanged, so this records the preference
            // value (or a value carried over from an earlier call).
            timePointSigma[timePoint]=sigma;
            // Only the first slice of the launcher output is kept as this time point's result.
            SOFItimepoints[timePoint]= timePointDataImsOut.getProcessor(1).convertToFloatProcessor();
        }

        sigma = 0;
        // All time points have the same size because widthOut and heightOut are reset every loop
        // pass, so the first one sets the stack size.
        ImageStack imsOut = new ImageStack(SOFItimepoints[0].getWidth(), SOFItimepoints[0].getHeight());
        for(int t=0; t < nFramesOut; t++){
           // Each term is divided by nFramesOut before adding, so sigma ends as the plain mean
           // over time points.
           sigma += timePointSigma[t]/nFramesOut;
           IJ.log("timepoint Sigma = "+timePointSigma[t]);
           imsOut.addSlice(SOFItimepoints[t]);
        }
        IJ.log("Mean Sigma = "+sigma);
        return imsOut;
    }

    private ImageStack passToKernelLauncher(ImageStack ims){
         /*
        the array is size [pixel + time] so the addresses are:
            x1y1t1 = 0,
            x2y1t1 = 1,
            x1y2t1= 1*width, etc
            x1y1t2 = 1*width*height ...
            so 
            XYTPixel i = indexInX+(indexInY*width)+(indexInT*width*height);
            for 2D
            XYPixel i = indexInX+(indexInY*width);
        */

        float[] data = ImageStackToFromArray.ImageStackToFloatArray(ims);

        // The whole image is one block, so all four margins are 0 and the interior equals the full
        // width and height.
        float[] dataOut = launchSOFIKernels(methodIdx, orderIdx, data, width, height, ims.getSize(), 0, 0, 0, 0, width, height);

        // Reweighting is skipped for method 0, for order 1, or when the reweight method is "None".
        // doRW in passBlocksToKernelLauncher must keep the same condition.
        if (methodIdx == 0 || Prefs.get("NJ.QS.reweightMethod", "Minimization").equals("None") || orderIdx == 1){
            // No reweighting: the kernel output is returned at the size set in the time-point
            // loop.
            return ImageStackToFromArray.ImageStackFromFloatArray(dataOut, widthOut, heightOut);
        }
        else{
            // The uncropped width is kept because cropMargins needs it as the row stride of the
            // kernel output.
            int originalWidthOut = widthOut;
            // The output loses 3*orderIdx pixels in each direction; cropMargins relies on these
            // fields already being reduced when it is called.
            widthOut -= 3*orderIdx;
            heightOut -= 3*orderIdx;
            widthHeightOut = widthOut*heightOut;

            // Example with originalWidthOut 256 and order 4: widthOut becomes 244 and the copy
            // keeps columns 4 to 247.
            float[] dataOutCropped = cropMargins(dataOut, originalWidthOut);

            // PixelCorrections starts from the current sigma and is then asked for its own
            // estimate, which replaces the field.
            PixelCorrections myCorrection = new PixelCorrections(dataOutCropped, widthOut, heightOut, orderIdx, sigma);
            float[] dataOutCorrected = myCorrection.correctPixels();

            // This updated sigma is what handleImageDataForSOFI records for the time point and
            // passes on to the next one.
            sigma = myCorrection.getSigma();
            // Optional deconvolution runs on the corrected, cropped image, using the new sigma and
            // the preferred Richardson–Lucy iteration count and damping.
            boolean deconvolve = Prefs.get("NJ.QS.deconvolve", false);
            if (deconvolve){
                int LRiterations = (int) Prefs.get("NJ.QS.LRiterations", 10.0);
                boolean damped = Prefs.get("NJ.QS.damped", true);

                Kernel_LineariseDamped myLinearisation = new Kernel_LineariseDamped();
                myLinearisation.setup(dataOutCorrected, widthOut, heightOut, orderIdx, methodIdx, LRiterations, sigma, false, damped);
                dataOutCorrected = myLinearisation.linearise();
            }
            
                // The returned size is the reduced widthOut by heightOut.
                return ImageStackToFromArray.ImageStackFromFloatArray(dataOutCorrected, widthOut, heightOut);
        }
    }

    /**
     * Processes the time point in spatial tiles and time blocks, writes each tile's interior into
     * a full-size image per time block, then averages the time blocks, with reweighting first when
     * it applies.
     */
    private ImageStack passBlocksToKernelLauncher(ImageStack ims){

        // Each tile is read 2 pixels wider on every side that has neighbours, so the kernels have
        // the pixels they need at tile edges; only the interior is kept.
        int margin = 2;//extra pixels read around each block so its boundaries can be computed

        //allow use to set timeblock size for speed/memory optimisation.
        int fInStack = ims.getSize();

        // A stored 0 (as smartBlock writes) means the whole time point is one time block.
        int tBlock = (int) Prefs.get("NJ.QS.tBlock", 0.0);
        if(tBlock==0){
            tBlock = fInStack;
        }

        int xBlock = (int) Prefs.get("NJ.QS.xBlock", 64.0);
        int yBlock = (int) Prefs.get("NJ.QS.yBlock", 64.0);

        IJ.log("Using block sizes...\nx = " + xBlock + "\ny = " + yBlock + "\nt = " + tBlock+"\n");

        int nOfBlocksInX;
        int nOfBlocksInY;
        int nOfBlocksInT;

        // Ceiling division, so a partial tile covers the leftover columns, e.g. width 100 with
        // xBlock 64 gives 2 tiles; the same rule follows for rows and time.
        if (width%xBlock==0){
            nOfBlocksInX = width/xBlock;
        }else{
            nOfBlocksInX = width/xBlock + 1;
        }

        if (height%yBlock==0){
            nOfBlocksInY = height/yBlock;
        }else{
            nOfBlocksInY = height/yBlock + 1;
        }

        if (fInStack%tBlock == 0){
            nOfBlocksInT = fInStack/tBlock;
        }else{
            nOfBlocksInT = fInStack/tBlock + 1;
        }
        // One full-size output image per time block; the tiles fill them in place and the time
        // blocks are averaged afterwards.
        float[][] dataOut = new float[nOfBlocksInT][widthOut*heightOut];
        
        // Same condition as the reweighting check in passToKernelLauncher; the two paths must
        // agree so blocked and unblocked runs behave alike.
        boolean doRW = !(methodIdx == 0 || Prefs.get("NJ.QS.reweightMethod", "Minimization").equals("None") || orderIdx == 1);
        int countBlocks = 0;

        for(int nbt=0; nbt<nOfBlocksInT; nbt++){
            for(int nby=0; nby<nOfBlocksInY; nby++){
                for(int nbx=0; nbx<nOfBlocksInX; nbx++){
                    countBlocks ++;
                    IJ.log("Analysing Block "+countBlocks+"\n");

                    // Tile origin in input pixels; it is rescaled later for the enlarged output of
                    // methods 1 and 2.
                    int x0 = nbx*xBlock;
                    int y0 = nby*yBlock;

                    // The read window is widened by the margin and clamped to the image; xEnd and
                    // yEnd are inclusive, hence the -1.
                    int xStart = Math.max(x0-margin,0);
                    int yStart = Math.max(y0-margin,0);
                    int xEnd = Math.min(x0+xBlock+margin,width)-1;
                    int yEnd = Math.min(y0+yBlock+margin,height)-1;
                    // tStart and tEnd are 0-based and inclusive; the stack read below is 1-based,
                    // hence +1 there.
                    int tStart = nbt*tBlock;
                    int tEnd = Math.min(tStart+tBlock, fInStack)-1;

                    // Interior size is clipped at the right and bottom edges; xTrueBlock and
                    // yTrueBlock are the read sizes including margins. Example, width 100, xBlock
                    // 64, second tile: x0 64, xStart 62, xEnd 99, interior 36, read width 38.
                    int xTrueBlockInt = Math.min(xBlock, width-x0);
                    int yTrueBlockInt = Math.min(yBlock, height-y0);
                    int xTrueBlock = xEnd -xStart + 1;
                    int yTrueBlock = yEnd -yStart + 1;
                    int tTrueBlock = Math.min(tBlock, fInStack-tStart);

                    // Margins actually read on each side: 0 at the image edge, else 2. In the
                    // example above xMargin1 is 2 and xMargin2 is 99-(64+36)+1 = 0.
                    int xMargin1 = x0 - xStart;
                    int yMargin1 = y0 - yStart;
                    int xMargin2 = xEnd - (x0 + xTrueBlockInt) +1;
                    int yMargin2 = yEnd - (y0 + yTrueBlockInt) +1;


                    float[] blockData = ImageStackToFromArray.ImageStackToFloatArray(ims, xStart, xEnd, yStart, yEnd, tStart+1, tEnd+1);
                     
                    // The copy loop below reads the kernel output as the tile interior only, row
                    // by row with stride xTrueBlockInt.
                    float[] blockDataOut = launchSOFIKernels(methodIdx, orderIdx, blockData, xTrueBlock, yTrueBlock, tTrueBlock, xMargin1, yMargin1, xMargin2, yMargin2, xTrueBlockInt, yTrueBlockInt);
                    
                    // Methods 1 and 2 produce an output enlarged by orderIdx, so the interior size
                    // and placement are scaled to output pixels.
                    if (methodIdx==1||methodIdx==2){
                      xTrueBlockInt*=orderIdx;
                      yTrueBlockInt*=orderIdx;
                      x0*=orderIdx;
                      y0*=orderIdx;
                    }
                    
                    //Update dataOut with the block interior, the margins are left out
                    for (int y=0; y<yTrueBlockInt; y++){
                      for (int x=0; x<xTrueBlockInt; x++){
                        // Tiles do not overlap in their interiors, so each output pixel is written
                        // by exactly one tile per time block.
                        dataOut[nbt][x+x0+widthOut*(y+y0)]=blockDataOut[y*xTrueBlockInt+x];
                      }
                    }
                }
            }
        }
        // Without reweighting, the time blocks are averaged as they are and widthOut and heightOut
        // stay unchanged.
        if (!doRW){
        	float[] aveDataOut = new float[widthOut*heightOut];
        	for(int nbt=0; nbt<nOfBlocksInT; nbt++){
              for(int p=0; p<dataOut[0].length; p++){
            	  // Each value is divided by the block count before adding, giving the plain mean
            	  // over time blocks.
            	  aveDataOut[p] += dataOut[nbt][p]/nOfBlocksInT;
              }
            }
        	boolean deconvolve = Prefs.get("NJ.QS.deconvolve", false);
            if (deconvolve){
                int LRiterations = (int) Prefs.get("NJ.QS.LRiterations", 10.0);
                boolean damped = Prefs.get("NJ.QS.damped", true);
                Kernel_LineariseDamped myLinearisation = new Kernel_LineariseDamped();
                myLinearisation.setup(aveDataOut, widthOut, heightOut, orderIdx, methodIdx, LRiterations, sigma, false, damped);
                aveDataOut = myLinearisation.linearise();
            }
            return ImageStackToFromArray.ImageStackFromFloatArray(aveDataOut, widthOut, heightOut);
        }
        // From here on it follows the reweighting path of passToKernelLauncher, but per time
        // block; the old width is the crop stride.
        int originalWidthOut = widthOut;
        widthOut -= 3*orderIdx;
        heightOut -= 3*orderIdx;
        widthHeightOut = widthOut*heightOut;//needs re-assigning
        
        float[] blockSigma = new float[nOfBlocksInT];
        float[] aveDataOut = new float[widthHeightOut];
        float[][] dataOutCorrected = new float[nOfBlocksInT][widthHeightOut];

        for(int nbt=0; nbt<nOfBlocksInT; nbt++){
            float[] dataOutCropped = cropMargins(dataOut[nbt], originalWidthOut);
            
            // Every time block starts from the same sigma, because the field is not updated inside
            // this loop.
            PixelCorrections myCorrection = new PixelCorrections(dataOutCropped, widthOut, heightOut, orderIdx, sigma);
            dataOutCorrected[nbt] = myCorrection.correctPixels();
            // Each time block's estimated sigma is kept so they can be averaged below.
            blockSigma[nbt] = myCorrection.getSigma();
        }
        
        // The field becomes the mean of the per-block estimates, which the caller records for this
        // time point.
        sigma = 0;
        for(int nbt=0; nbt<nOfBlocksInT; nbt++){
            sigma += blockSigma[nbt]/nOfBlocksInT;
            for(int p=0; p<dataOutCorrected[0].length; p++){
                // The corrected time blocks are averaged into one image of the reduced size.
                aveDataOut[p] += dataOutCorrected[nbt][p]/nOfBlocksInT;
            }
         
        }
        
        IJ.log("Mean Predicted Sigma = "+sigma);

        //deconvolution step
        boolean deconvolve = Prefs.get("NJ.QS.deconvolve", false);
        // Deconvolution uses the averaged sigma and runs once on the averaged image, not per time
        // block.
        if (deconvolve){
            int LRiterations = (int) Prefs.get("NJ.QS.LRiterations", 10.0);
            boolean damped = Prefs.get("NJ.QS.damped", true);
            Kernel_LineariseDamped myLinearisation = new Kernel_LineariseDamped();
            myLinearisation.setup(aveDataOut, widthOut, heightOut, orderIdx, methodIdx, LRiterations, sigma, false, damped);
            aveDataOut = myLinearisation.linearise();
        }
        return ImageStackToFromArray.ImageStackFromFloatArray(aveDataOut, widthOut, heightOut);
    }

    /**
     * Stack positions are 1-based, so frame f is read from slice f+1; firstFrame and lastFrame are
     * both included.
     */
    private static ImageStack timePointStackFromImp(ImagePlus imp, int firstFrame, int lastFrame){
        ImageStack imsSubStack = new ImageStack(imp.getWidth(), imp.getHeight());
        for (int f=firstFrame; f<=lastFrame; f++){
            imp.setSlice(f+1);
            imsSubStack.addSlice(imp.getProcessor());
        }
        return imsSubStack;
    }

    //cuts an orderIdx-wide border off the top and left of the image
    private float[] cropMargins(float[] data, int originalWidthOut){
        float[] dataOut = new float[widthHeightOut];
        for(int x=0; x<widthOut;x++){
            for(int y=0;y<heightOut; y++){
                // The source index uses the uncropped width as row stride, since data still has
                // the kernel's original layout.
                dataOut[x+y*widthOut]=data[(x+orderIdx)+(y+orderIdx)*originalWidthOut];
            }
        }
        return dataOut;
    }

    /**
     * Picks a kernel class by method and order and runs it on one block; every kernel gets the
     * same block size, margin and interior arguments. The tLag preference selects the time-lag
     * variants for method 0, and allowReps selects the with- or without-repetition variants for
     * method 1.
     */
    private float[] launchSOFIKernels(int method, int order, float[] data, int xBlock, int yBlock, int tBlock, int xMargin1, int yMargin1, int xMargin2, int yMargin2, int xBlockInt, int yBlockInt){
    	boolean tLag = Prefs.get("NJ.QS.tLag", false);
    	boolean allowReps = Prefs.get("NJ.QS.allowReps", true);
        // If no case matches (method 0 above order 9, method 1 above order 6, method 2 above order
        // 4, or an unknown method), this zero-filled array is returned. Its size uses the field
        // orderIdx, not the order argument.
        float[] dataOut = new float[xBlockInt*yBlockInt*orderIdx*orderIdx];
        switch(method){
            case 0://auto cumulant
                switch(order){
                    case 1:
                        // Order 1 uses Kernel_AVE in every method.
                        Kernel_AVE AVEKernel = new Kernel_AVE();
                        dataOut = AVEKernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        break;
                    case 2:
                    	if(tLag){
                    		Kernel_ACSOFI2Lag ACSOFI2Kernel = new Kernel_ACSOFI2Lag();
                    		dataOut = ACSOFI2Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}else{
                    		Kernel_ACSOFI2 ACSOFI2Kernel = new Kernel_ACSOFI2();
                    		dataOut = ACSOFI2Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}
                        break;
                    case 3://Skewness
                    	if(tLag){
                    		Kernel_ACSOFI3Lag ACSOFI3Kernel = new Kernel_ACSOFI3Lag();
                    		dataOut = ACSOFI3Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}else{
	                        Kernel_ACSOFI3 ACSOFI3Kernel = new Kernel_ACSOFI3();
	                        dataOut = ACSOFI3Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}
                        break;
                    case 4: //Kurtosis
                    	if(tLag){
                    		Kernel_ACSOFI4Lag ACSOFI4Kernel = new Kernel_ACSOFI4Lag();
                    		dataOut = ACSOFI4Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}else{
                    		Kernel_ACSOFI4 ACSOFI4Kernel = new Kernel_ACSOFI4();
                    		dataOut = ACSOFI4Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}
                        break;
                    case 5:
                    	if(tLag){
                    		Kernel_ACSOFI5Lag ACSOFI5Kernel = new Kernel_ACSOFI5Lag();
                    		dataOut = ACSOFI5Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}else{
	                        Kernel_ACSOFI5 ACSOFI5Kernel = new Kernel_ACSOFI5();
	                        dataOut = ACSOFI5Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}
                        break;
                    case 6:
                    	if(tLag){
                    		Kernel_ACSOFI6Lag ACSOFI6Kernel = new Kernel_ACSOFI6Lag();
                    		dataOut = ACSOFI6Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}else{
	                        Kernel_ACSOFI6 ACSOFI6Kernel = new Kernel_ACSOFI6();
	                        dataOut = ACSOFI6Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}
                        break;
                    case 7:
                    	if(tLag){
                    		Kernel_ACSOFI7Lag ACSOFI7Kernel = new Kernel_ACSOFI7Lag();
                    		dataOut = ACSOFI7Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}else{
	                        Kernel_ACSOFI7 ACSOFI7Kernel = new Kernel_ACSOFI7();
	                        dataOut = ACSOFI7Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}
                        break;
                    case 8:
                    	if(tLag){
                    		Kernel_ACSOFI8Lag ACSOFI8Kernel = new Kernel_ACSOFI8Lag();
                    		dataOut = ACSOFI8Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}else{
	                        Kernel_ACSOFI8 ACSOFI8Kernel = new Kernel_ACSOFI8();
	                        dataOut = ACSOFI8Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}
                        break;
                    case 9:
                    	if(tLag){
                    		Kernel_ACSOFI9Lag ACSOFI9Kernel = new Kernel_ACSOFI9Lag();
                    		dataOut = ACSOFI9Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}else{
	                        Kernel_ACSOFI9 ACSOFI9Kernel = new Kernel_ACSOFI9();
	                        dataOut = ACSOFI9Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}
                        break;
                }
                break;
            case 1: //Cross correlation cumulant
                switch(order){
                    case 1:
                        Kernel_AVE AVEKernel = new Kernel_AVE();
                        dataOut = AVEKernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        break;
                    case 2:
                    	if(allowReps){
	                        Kernel_XCSOFI2 XCSOFI2Kernel = new Kernel_XCSOFI2();
	                        dataOut = XCSOFI2Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}else{
                    		Kernel_XCSOFI2NoRep XCSOFI2Kernel = new Kernel_XCSOFI2NoRep();
	                        dataOut = XCSOFI2Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}
                        break;
                    case 3:
                    	if(allowReps){
	                        Kernel_XCSOFI3 XCSOFI3Kernel = new Kernel_XCSOFI3();
	                        dataOut = XCSOFI3Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}else{
                    		Kernel_XCSOFI3NoRep XCSOFI3Kernel = new Kernel_XCSOFI3NoRep();
	                        dataOut = XCSOFI3Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}
                        break;
                    case 4:
                    	if(allowReps){
	                        Kernel_XCSOFI4 XCSOFI4Kernel = new Kernel_XCSOFI4();
	                        dataOut = XCSOFI4Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}else{
                    		Kernel_XCSOFI4NoRep XCSOFI4Kernel = new Kernel_XCSOFI4NoRep();
	                        dataOut = XCSOFI4Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}
                        break;
                    case 5:
                    	if(allowReps){
	                        Kernel_XCSOFI5 XCSOFI5Kernel = new Kernel_XCSOFI5();
	                        dataOut = XCSOFI5Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}else{
                    		Kernel_XCSOFI5NoRep XCSOFI5Kernel = new Kernel_XCSOFI5NoRep();
	                        dataOut = XCSOFI5Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}
                        break;
                    case 6:
                    	if(allowReps){
	                        Kernel_XCSOFI6 XCSOFI6Kernel = new Kernel_XCSOFI6();
	                        dataOut = XCSOFI6Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}else{
                    		Kernel_XCSOFI6NoRep XCSOFI6Kernel = new Kernel_XCSOFI6NoRep();
	                        dataOut = XCSOFI6Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    	}
                        break;
                }
                break;
            case 2:
                switch(order){
                    case 1:
                        Kernel_AVE AVEKernel = new Kernel_AVE();
                        dataOut = AVEKernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        break;
                    case 2:
                        // Method 2 uses Kernel_AVE with the order for orders 2 to 4.
                        AVEKernel = new Kernel_AVE(order);
                        dataOut = AVEKernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        break;
                    case 3:
                        AVEKernel = new Kernel_AVE(order);
                        dataOut = AVEKernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        break;
                    case 4:
                        AVEKernel = new Kernel_AVE(order);
                        dataOut = AVEKernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        break;
                }
                break;
        }
        return dataOut;
    }
    
	/**
	 * Chooses tile sizes that fit the memory budget and stores them in preferences for
	 * passBlocksToKernelLauncher, with one time block per time point.
	 */
	private void smartBlock(){
		float maxAnalysisMem = CLDevicesInfo.getGlobalMemSize();
		float maxImageJMem = IJ.maxMemory();
		float memSizeToUse;
		// A reported device memory of 0 leaves only the ImageJ heap limit; otherwise the smaller
		// of the two limits is used, each taken at two thirds.
		if (maxAnalysisMem==0){
			memSizeToUse = 2f*maxImageJMem/3f;
		}else{
			memSizeToUse = Math.min((maxAnalysisMem*2f)/3f, 2f*maxImageJMem/3f);
		}
		IJ.log("Using " + Float.toString(Math.round(memSizeToUse/1e6f)) + "MBs max per block");
		
		// Bytes times 8 bits divided by 32 bits per float gives the number of floats that fit,
		// e.g. 1.2e9 bytes gives 3e8 values.
		long maxNofPixels = (long) memSizeToUse*8L/32L;
		// The budget is shared by all frames of a time point, and maxWidth is the side of a square
		// tile of that many pixels per frame. E.g. 3e8 values and 1000 frames give 3e5 pixels per
		// frame, so maxWidth is 547.
		long pixelsPerFrame = maxNofPixels/fPerTimePoint;
		long maxWidth = (long) Math.sqrt(pixelsPerFrame);
		IJ.log("maxWidth = " + maxWidth);
		
		int blockWidth;
		if(maxWidth<width){
			// Splits into width/maxWidth+1 nearly equal tiles, rounded up by one pixel. E.g. width
			// 2048 with maxWidth 547 gives 4 tiles of 513, and 2048/513 leaves 509 for the fourth.
			blockWidth = width/(width/(int) maxWidth + 1) + 1;
		}else{
			blockWidth = width;
		}
		
		int blockHeight;
		// The height is split only when maxWidth is below the height, and uses the same maxWidth as
		// the width.
		if(maxWidth<height){
			blockHeight = height/(height/(int) maxWidth + 1) + 1; 
		}else{
			blockHeight = height;
		}
		// The whole time point is one time block.
		Prefs.set("NJ.QS.tBlock", 0);//0 means the whole time point is one time block
		Prefs.set("NJ.QS.xBlock", blockWidth);
		Prefs.set("NJ.QS.yBlock", blockHeight);	
	}
}
