/*
 * Passes order 3 without repetitions, so each class's offsets are distinct, and each input pixel
 * gives 9 output pixels.
 */
package syvelin.java.engine.CumulantCalc.crossCumulantNoRep;

import syvelin.java.engine.CumulantCalc.crossCumulant.Kernel_XCSOFI2;

/**
 * Per-pixel order-3 cross-cumulant on a grid 3 times finer, computed as in Kernel_XCSOFI2 from 3
 * distinct pixels.
 */
public class Kernel_XCSOFI3NoRep extends Kernel_XCSOFI2 {

    public Kernel_XCSOFI3NoRep() {
        super(3, false);
    }
}
