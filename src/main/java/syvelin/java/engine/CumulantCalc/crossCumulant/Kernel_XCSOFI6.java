/*
 * Passes order 6 with repetitions, giving 36 output pixels per input pixel.
 */
package syvelin.java.engine.CumulantCalc.crossCumulant;

/**
 * Per-pixel order-6 cross-cumulant on a grid 6 times finer, computed as in Kernel_XCSOFI2.
 */
public class Kernel_XCSOFI6 extends Kernel_XCSOFI2 {

    public Kernel_XCSOFI6() {
        super(6, true);
    }
}
