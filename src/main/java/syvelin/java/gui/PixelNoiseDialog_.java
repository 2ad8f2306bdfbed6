package syvelin.java.gui;

import ij.IJ;
import ij.Prefs;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.PlugIn;

// This is a GUI for directing the user to where the pixel specific noise data is kept for XC.
public class PixelNoiseDialog_ implements PlugIn{

	@Override
	public void run(String arg) {
		String directory_path = Prefs.get("NJ.QS.sCMOS_map_path", "");
	    NonBlockingGenericDialog gd = new NonBlockingGenericDialog("Pixel Specific Noise Map");
	    gd.addMessage("Current Directory is... \n" + directory_path);
	    gd.addCheckbox("Update location of Pixel Noise map?", false);
	    gd.showDialog();
	    if (gd.wasCanceled()) return;
	    boolean get_path = gd.getNextBoolean(); 
	    
	    // Cancel has already returned above, so this branch handles OK.
	    if (gd.wasOKed()) {
	    	// With no stored path, the directory chooser always opens, even if the box is left
	    	// unticked.
	    	if(get_path || "".equals(directory_path)) {
	    		directory_path = IJ.getDirectory("Choose map to load...");
	    		if (directory_path == null) return;
	    	}
		// If the chooser is cancelled, the stored path is kept.
		Prefs.set("NJ.QS.sCMOS_map_path", directory_path);
		Prefs.savePreferences();
	    }
	} 	
}
