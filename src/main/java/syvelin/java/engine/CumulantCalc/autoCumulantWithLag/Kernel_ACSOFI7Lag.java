/*
 * Sets order to 7; at the default lag 1, 100 frames leave 94 windows.
 */
package syvelin.java.engine.CumulantCalc.autoCumulantWithLag;

/**
 * Per-pixel order-7 auto-cumulant with lags of one to 6 frames, computed as in Kernel_ACSOFI6Lag.
 */
public class Kernel_ACSOFI7Lag extends Kernel_ACSOFI6Lag {

    public Kernel_ACSOFI7Lag() {
        order = 7;
    }
}
