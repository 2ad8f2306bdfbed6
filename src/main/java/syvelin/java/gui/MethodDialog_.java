package syvelin.java.gui;

import ij.IJ;
import ij.Prefs;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.PlugIn;

//Stores the parameters used by the plugin in the Preferences via the gd class.
public class MethodDialog_ implements PlugIn{
	NonBlockingGenericDialog gd;
	
	@Override
	public void run(String arg) {
		boolean inputsValid = false;
		// Loops until the settings pass the deconvolution check; each pass rebuilds the dialog so
		// it shows the values just saved.
		while(!inputsValid){
//  Set up the dialog
			gd = new NonBlockingGenericDialog("Quick SOFI Advanced Settings");
			setupDialog();
			gd.showDialog();
			// Cancel leaves the stored preferences exactly as they were before this pass.
			if(gd.wasCanceled()) return;
//  Load and check the settings.
			loadSettings();
//  This 'if' catches if the user asks to linearise or reconvolve without deconvolving.
			if(!Prefs.get("NJ.QS.deconvolve", false) && (Prefs.get("NJ.QS.linearise", true) || Prefs.get("NJ.QS.reconvolve", true))){
//  If the user does reset them.
				Prefs.set("NJ.QS.linearise", false);
				// Both flags are cleared even if only one was ticked, so the reopened dialog shows
				// them unticked.
				Prefs.set("NJ.QS.reconvolve", false);
				IJ.showMessage("SOFI images cannot be linearised or reconvolved without prior deconvolution");
			} else {
				inputsValid = true;
			}
			// Saved on both branches, so the corrected flags persist even if the user cancels the
			// next pass.
			Prefs.savePreferences();
		}
	}
	
//  function defines preferences and default values.
	private void setupDialog(){
		gd.addCheckbox("Run all kernels in JTP", Prefs.get("NJ.QS.kernelMode", false));
		gd.addMessage("~ Deconvolution Settings ~");
		gd.addCheckbox("L-R_Deconvolution?", Prefs.get("NJ.QS.deconvolve", true));
		gd.addCheckbox("damp_noise_in_Deconvolution?", Prefs.get("NJ.QS.damped", true));
		// The stored value is read back as a double, and zero decimals make the field show a whole
		// number.
		gd.addNumericField("Max_iterations", Prefs.get("NJ.QS.LRiterations", 10.0), 0);
		gd.addCheckbox("Linearised_Brightness?", Prefs.get("NJ.QS.linearise", true));
		gd.addCheckbox("ReConvolve?", Prefs.get("NJ.QS.reconvolve", true));
//  Auto-cumulant settings.
		gd.addMessage("~ Auto-Cumulant Settings ~");
		gd.addCheckbox("Time_Lag", Prefs.get("NJ.QS.tLag", false));
//  Cross-cumulant settings.
		gd.addMessage("~ Cross-Cumulant Settings ~");
		gd.addCheckbox("Allow_Repetitions", Prefs.get("NJ.QS.allowReps", true));
		String[] reweightMethods = new String[] {"None", "Minimization", "Std Corrections", "Known PSF"};
		// The default must match one of reweightMethods exactly, or no button starts selected.
		gd.addRadioButtonGroup("Pixel Rewieghting Method", reweightMethods, 4, 1, Prefs.get("NJ.QS.reweightMethod", "Minimization"));
		gd.addNumericField("Microscope_PSF_FWHM (pix)", Prefs.get("NJ.QS.sigma", 3), 2);
//  Blocking
		gd.addMessage("~ Partition data for analysis ~");
		String[] blockTypes = new String[] {"No Blocking","Manual Blocking","Smart Blocking"};
		gd.addRadioButtonGroup("Blocking_Method", blockTypes , 3, 1, Prefs.get("NJ.QS.blockType", "Smart Blocking"));
		// A time block of 0 means the whole stack is one block.
		gd.addNumericField("Block_size_in_time [0 for 1 block]", Prefs.get("NJ.QS.tBlock", 0), 0);
		gd.addNumericField("Block_size_in_width", Prefs.get("NJ.QS.xBlock", 64), 0);
		gd.addNumericField("Block_size_in_height", Prefs.get("NJ.QS.yBlock", 64), 0);
	}
    
//  saving user's choices so commands may draw on them. Order matters here, it must match the order of setupDialog.
	private void loadSettings(){
	    boolean kernelModeJTP = gd.getNextBoolean();
		Prefs.set("NJ.QS.kernelMode", kernelModeJTP);
		boolean deconvolve = gd.getNextBoolean();
		Prefs.set("NJ.QS.deconvolve", deconvolve);
		boolean damped = gd.getNextBoolean();
		Prefs.set("NJ.QS.damped", damped);
		// Casting truncates any fractional entry, so 2.9 is stored as 2.
		int LRiterations = (int) gd.getNextNumber();
		Prefs.set("NJ.QS.LRiterations", LRiterations);
		boolean linearise = gd.getNextBoolean();
		Prefs.set("NJ.QS.linearise", linearise);
		boolean reConvolve = gd.getNextBoolean();
		Prefs.set("NJ.QS.reconvolve", reConvolve);
		boolean tLag = gd.getNextBoolean();
		Prefs.set("NJ.QS.tLag", tLag);
		boolean allowReps = gd.getNextBoolean();
		Prefs.set("NJ.QS.allowReps", allowReps);
		String reweightMethod = gd.getNextRadioButton();
		Prefs.set("NJ.QS.reweightMethod", reweightMethod);
		float sigma = (float) gd.getNextNumber();
		Prefs.set("NJ.QS.sigma", sigma);
	    String blockType = gd.getNextRadioButton();
		Prefs.set("NJ.QS.blockType", blockType);
		// These starting values are always overwritten by the three reads below.
		int[] blockSize = {0, 64, 64}; //assigned to be an array rather than call everything individually from the Prefs cupboard.
		// The numeric fields are read in the order they were added: time, width, height.
		blockSize[0] = (int) gd.getNextNumber();
		Prefs.set("NJ.QS.tBlock", blockSize[0]);
	    blockSize[1] = (int) gd.getNextNumber();
	    Prefs.set("NJ.QS.xBlock", blockSize[1]);
		blockSize[2] = (int) gd.getNextNumber();
		Prefs.set("NJ.QS.yBlock", blockSize[2]);
	}
}
