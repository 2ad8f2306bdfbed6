/*
 * Passes order 4 without repetitions, so each class's offsets are distinct, and each input pixel
 * gives 16 output pixels.
 */
package syvelin.java.engine.CumulantCalc.crossCumulantNoRep;

import syvelin.java.engine.CumulantCalc.crossCumulant.Kernel_XCSOFI2;

/**
 * Per-pixel order-4 cross-cumulant on a grid 4 times finer, computed as in Kernel_XCSOFI2 from 4
 * distinct pixels.
 */
public class Kernel_XCSOFI4NoRep extends Kernel_XCSOFI2 {

    public Kernel_XCSOFI4NoRep() {
        super(4, false);
    }
}
