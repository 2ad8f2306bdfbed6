package syvelin;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.process.FloatProcessor;

import syvelin.java.ImageHandelling.SOFIHandler;

/** Made-up time stacks, and the stored settings that the tests start from. */
public class TestStacks {

    public interface Pixel {
        float value(int x, int y, int t);
    }

    public static ImagePlus stack(int width, int height, int frames, Pixel pixel) {
        ImageStack ims = new ImageStack(width, height);
        for (int t = 0; t < frames; t++) {
            FloatProcessor fp = new FloatProcessor(width, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    fp.setf(x, y, pixel.value(x, y, t));
                }
            }
            ims.addSlice(fp);
        }
        return new ImagePlus("test", ims);
    }

    /** Settings as MethodDialog_ and QuickSOFI_ store them: no blocking, reweighting or deconvolution. */
    public static void settings(int method, int order) {
        Prefs.set("NJ.QS.method", method);
        Prefs.set("NJ.QS.order", order);
        Prefs.set("NJ.QS.fpt", 0);
        Prefs.set("NJ.QS.kernelMode", false);
        Prefs.set("NJ.QS.tLag", false);
        Prefs.set("NJ.QS.allowReps", true);
        Prefs.set("NJ.QS.blockType", "No Blocking");
        Prefs.set("NJ.QS.reweightMethod", "None");
        Prefs.set("NJ.QS.sigma", 3.0);
        Prefs.set("NJ.QS.deconvolve", false);
        Prefs.set("NJ.QS.linearise", false);
        Prefs.set("NJ.QS.reconvolve", false);
    }

    /** The first time point of the analysis as SOFIHandler returns it. */
    public static FloatProcessor sofi(ImagePlus imp) {
        return (FloatProcessor) new SOFIHandler().handleImageDataForSOFI(imp).getProcessor(1);
    }
}
