/*
 * Passes order 4 with repetitions, giving 16 output pixels per input pixel.
 */
package syvelin.java.engine.CumulantCalc.crossCumulant;

/**
 * Per-pixel order-4 cross-cumulant on a grid 4 times finer, computed as in Kernel_XCSOFI2.
 */
public class Kernel_XCSOFI4 extends Kernel_XCSOFI2 {

    public Kernel_XCSOFI4() {
        super(4, true);
    }
}
