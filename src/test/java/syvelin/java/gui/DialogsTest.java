/*
 * Drives the plugins' dialogs in two ways and checks the NJ.QS Prefs they write and the images
 * they show. In macro mode, options are bound to a thread whose name starts with Run$_, so
 * ImageJ's GenericDialog reads values from the options string without showing. In interactive
 * mode, a plugin runs on a plain thread while the test finds the shown dialog among the AWT
 * windows, edits its checkboxes and presses a button on the event thread. Version_ is checked
 * through what it prints.
 */
package syvelin.java.gui;

import static org.junit.Assert.*;

import java.awt.Checkbox;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import ij.ImagePlus;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import org.junit.Test;

import syvelin.TestStacks;
import syvelin.Version;

public class DialogsTest {

    /** Runs a command as a macro's run(command, options) does: on a Run$_ thread holding the options. */
    static void runWithOptions(PlugIn command, String options, ImagePlus current) throws InterruptedException {
        // ImageJ reads macro options only on threads named with the Run$_ prefix, so the name is
        // needed.
        Thread thread = new Thread(() -> command.run(""), "Run$_test");
        Macro.setOptions(thread, options);
        // Makes current the image the command sees as the active one on that thread.
        WindowManager.setTempCurrentImage(thread, current);
        thread.start();
        // The wait is capped at 60 s, so a plugin left waiting does not hang the suite.
        thread.join(60000);
        // Clearing the options keeps them from leaking into later runs.
        Macro.setOptions(thread, null);
    }

    /** Waits for a dialog other than the one given to show, as a user would see it. */
    static GenericDialog nextDialog(Window other) throws InterruptedException {
        // 200 tries at 50 ms give about 10 s before the test fails. Skipping other passes over the
        // dialog that is still closing.
        for (int tries = 0; tries < 200; tries++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof GenericDialog && w != other && w.isShowing()) return (GenericDialog) w;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    /** Presses OK (0) or Cancel (1) on the event thread, as a click does. */
    static void press(GenericDialog gd, int button) throws Exception {
        // invokeAndWait returns only after the event thread has handled the press, so the dialog's
        // reaction is complete before the next assertion.
        EventQueue.invokeAndWait(() -> gd.actionPerformed(new ActionEvent(gd.getButtons()[button], ActionEvent.ACTION_PERFORMED, "")));
    }

    static boolean ticked(GenericDialog gd, int box) {
        return ((Checkbox) gd.getCheckboxes().get(box)).getState();
    }

    @Test
    public void quickSOFIStoresItsChoicesAndShowsTheResult() throws InterruptedException {
        TestStacks.settings(0, 4);
        ImagePlus imp = TestStacks.stack(8, 8, 30, (x, y, t) -> t % 3);
        // The options override the stored order 4 with Average at order 2 and 10 frames per time
        // point, so the output is 8 × 2 = 16 wide and has 30 / 10 = 3 slices.
        runWithOptions(new QuickSOFI_(), "method=Average order=2 frames_per_time_point=10", imp);
        assertEquals(2, Prefs.get("NJ.QS.method", 0), 0);
        assertEquals(2, Prefs.get("NJ.QS.order", 0), 0);
        assertEquals(10, Prefs.get("NJ.QS.fpt", 0), 0);
        ImagePlus out = WindowManager.getImage("SOFI of test");
        assertEquals(16, out.getWidth());
        assertEquals(3, out.getStackSize());
    }

    @Test
    public void advancedSettingsAreStoredUnderTheNamesTheAnalysisReads() throws InterruptedException {
        // In ImageJ macro options a checkbox is ticked only when its key appears, so damped,
        // reconvolve and repetitions, left out here, are stored false.
        runWithOptions(new MethodDialog_(), "run l-r_deconvolution? max_iterations=7 linearised_brightness? time_lag "
                + "pixel=[Known PSF] microscope_psf_fwhm=2.5 blocking_method=[Manual Blocking] block_size_in_time=0 "
                + "block_size_in_width=16 block_size_in_height=12", null);
        assertTrue(Prefs.get("NJ.QS.kernelMode", false));
        assertTrue(Prefs.get("NJ.QS.deconvolve", false));
        assertFalse(Prefs.get("NJ.QS.damped", true));
        assertEquals(7, Prefs.get("NJ.QS.LRiterations", 0), 0);
        assertTrue(Prefs.get("NJ.QS.linearise", false));
        assertFalse(Prefs.get("NJ.QS.reconvolve", true));
        assertTrue(Prefs.get("NJ.QS.tLag", false));
        assertFalse(Prefs.get("NJ.QS.allowReps", true));
        assertEquals("Known PSF", Prefs.get("NJ.QS.reweightMethod", ""));
        // The microscope PSF FWHM field is stored under the key named sigma.
        assertEquals(2.5, Prefs.get("NJ.QS.sigma", 0), 1e-6);
        assertEquals("Manual Blocking", Prefs.get("NJ.QS.blockType", ""));
        assertEquals(16, Prefs.get("NJ.QS.xBlock", 0), 0);
        assertEquals(12, Prefs.get("NJ.QS.yBlock", 0), 0);
    }

    @Test
    public void lineariseWithoutDeconvolutionClearsBothAndAsksAgainAndCancelKeepsSettings() throws Exception {
        TestStacks.settings(1, 2);
        // A plain thread name carries no macro options, so the dialogs really show.
        Thread thread = new Thread(() -> new MethodDialog_().run(""));
        thread.start();
        GenericDialog first = nextDialog(null);
        ((Checkbox) first.getCheckboxes().get(4)).setState(true); // ReConvolve? without L-R_Deconvolution?
        press(first, 0);
        GenericDialog second = nextDialog(first);
        assertFalse(ticked(second, 3));
        assertFalse(ticked(second, 4));
        ((Checkbox) second.getCheckboxes().get(5)).setState(true); // Time_Lag, then Cancel
        press(second, 1);
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertFalse(Prefs.get("NJ.QS.reconvolve", true));
        // Both read false, so neither the rejected ReConvolve tick nor the cancelled Time_Lag tick
        // was stored.
        assertFalse(Prefs.get("NJ.QS.tLag", true));
    }

    @Test
    public void noiseMapDirectoryIsAskedForAndStored() throws InterruptedException {
        // An empty path makes the dialog ask for a directory.
        Prefs.set("NJ.QS.sCMOS_map_path", "");
        runWithOptions(new PixelNoiseDialog_(), "choose=/tmp/maps/", null);
        assertEquals("/tmp/maps/", Prefs.get("NJ.QS.sCMOS_map_path", ""));
        // Once a path is stored, it changes only when update is given.
        runWithOptions(new PixelNoiseDialog_(), "update choose=/tmp/other/", null);
        assertEquals("/tmp/other/", Prefs.get("NJ.QS.sCMOS_map_path", ""));
        // Without update the stored path is kept and the new choice is ignored.
        runWithOptions(new PixelNoiseDialog_(), "choose=/tmp/unasked/", null);
        assertEquals("/tmp/other/", Prefs.get("NJ.QS.sCMOS_map_path", ""));
    }

    @Test
    public void versionShowsThePomsVersion() {
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setOut(new PrintStream(shown));
        // The finally block restores System.out even if run throws, so later output is not lost.
        try {
            new Version_().run("");
        } finally {
            System.setOut(out);
        }
        // The version must be three dot-separated numbers, and Version_ must print exactly that.
        assertTrue(Version.getVersion().matches("\\d+\\.\\d+\\.\\d+"));
        assertEquals(Version.getVersion(), shown.toString().trim());
    }
}
