/*
 * Shows the string from Version.getVersion in an ImageJ message dialog when run.
 */
package syvelin.java.gui;

import ij.IJ;
import ij.plugin.PlugIn;

import syvelin.Version;

public class Version_ implements PlugIn {
    @Override
    public void run(String arg) {
        IJ.showMessage(Version.getVersion());
    }
}
