/*
 * Passes order 5 without repetitions, so each class's offsets are distinct, and each input pixel
 * gives 25 output pixels.
 */
package syvelin.java.engine.CumulantCalc.crossCumulantNoRep;

import syvelin.java.engine.CumulantCalc.crossCumulant.Kernel_XCSOFI2;

/**
 * Per-pixel order-5 cross-cumulant on a grid 5 times finer, computed as in Kernel_XCSOFI2 from 5
 * distinct pixels.
 */
public class Kernel_XCSOFI5NoRep extends Kernel_XCSOFI2 {

    public Kernel_XCSOFI5NoRep() {
        super(5, false);
    }
}
