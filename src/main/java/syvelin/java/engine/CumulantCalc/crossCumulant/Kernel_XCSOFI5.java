/*
 * Passes order 5 with repetitions, giving 25 output pixels per input pixel.
 */
package syvelin.java.engine.CumulantCalc.crossCumulant;

/**
 * Per-pixel order-5 cross-cumulant on a grid 5 times finer, computed as in Kernel_XCSOFI2.
 */
public class Kernel_XCSOFI5 extends Kernel_XCSOFI2 {

    public Kernel_XCSOFI5() {
        super(5, true);
    }
}
