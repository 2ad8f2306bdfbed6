/*
 * Passes order 3 with repetitions, giving 9 output pixels per input pixel.
 */
package syvelin.java.engine.CumulantCalc.crossCumulant;

/**
 * Per-pixel order-3 cross-cumulant on a grid 3 times finer, computed as in Kernel_XCSOFI2.
 */
public class Kernel_XCSOFI3 extends Kernel_XCSOFI2 {

    public Kernel_XCSOFI3() {
        super(3, true);
    }
}
