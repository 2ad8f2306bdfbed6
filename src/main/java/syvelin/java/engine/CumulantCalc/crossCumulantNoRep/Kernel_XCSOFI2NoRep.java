/*
 * Passes order 2 without repetitions, so each class's offsets are distinct, and each input pixel
 * gives 4 output pixels.
 */
package syvelin.java.engine.CumulantCalc.crossCumulantNoRep;

import syvelin.java.engine.CumulantCalc.crossCumulant.Kernel_XCSOFI2;

/**
 * Per-pixel order-2 cross-cumulant on a grid 2 times finer, computed as in Kernel_XCSOFI2 from 2
 * distinct pixels.
 */
public class Kernel_XCSOFI2NoRep extends Kernel_XCSOFI2 {

    public Kernel_XCSOFI2NoRep() {
        super(2, false);
    }
}
