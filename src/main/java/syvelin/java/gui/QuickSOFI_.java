/*
 * Shows a dialog filled from stored preferences and stores the answers back under the same keys
 * for SOFIHandler to read. It then shows the stack SOFIHandler returns for the current image.
 */
package syvelin.java.gui;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.PlugIn;

import syvelin.java.ImageHandelling.SOFIHandler;

// Starts the analysis of the current image with the method, order and frames per time point chosen
// here, and the advanced settings stored by MethodDialog_.
public class QuickSOFI_ implements PlugIn{

	@Override
	public void run(String arg) {
		ImagePlus imp = IJ.getImage();
		String[] methods = new String[] {"Auto-Cumulant", "Cross-Cumulant", "Average"};
		NonBlockingGenericDialog gd = new NonBlockingGenericDialog("Quick SOFI");
		// The stored method is an index into methods, so their order must stay fixed.
		gd.addChoice("Method", methods, methods[(int) Prefs.get("NJ.QS.method", 1.0)]);
		gd.addNumericField("Order", Prefs.get("NJ.QS.order", 4.0), 0);
		gd.addNumericField("Frames_per_time_point [0 for all]", Prefs.get("NJ.QS.fpt", 0.0), 0);
		gd.showDialog();
		// Cancelling leaves every stored setting unchanged.
		if (gd.wasCanceled()) return;
		Prefs.set("NJ.QS.method", gd.getNextChoiceIndex());
		Prefs.set("NJ.QS.order", (int) gd.getNextNumber());
		Prefs.set("NJ.QS.fpt", (int) gd.getNextNumber());
		Prefs.savePreferences();

		ImageStack imsOut = new SOFIHandler().handleImageDataForSOFI(imp);
		// A null stack shows nothing.
		if (imsOut != null) new ImagePlus("SOFI of " + imp.getTitle(), imsOut).show();
	}
}
