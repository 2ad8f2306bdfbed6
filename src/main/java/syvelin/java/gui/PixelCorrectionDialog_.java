/*
 * Declares an empty class in the GUI package with no members.
 */
package syvelin.java.gui;

public class PixelCorrectionDialog_ {
}
