/*
 * Passes order 6 without repetitions, so each class's offsets are distinct, and each input pixel
 * gives 36 output pixels.
 */
package syvelin.java.engine.CumulantCalc.crossCumulantNoRep;

import syvelin.java.engine.CumulantCalc.crossCumulant.Kernel_XCSOFI2;

/**
 * Per-pixel order-6 cross-cumulant on a grid 6 times finer, computed as in Kernel_XCSOFI2 from 6
 * distinct pixels.
 */
public class Kernel_XCSOFI6NoRep extends Kernel_XCSOFI2 {

    public Kernel_XCSOFI6NoRep() {
        super(6, false);
    }
}
