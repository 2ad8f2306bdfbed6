/*
 * Sets order to 8; at the default lag 1, 100 frames leave 93 windows.
 */
package syvelin.java.engine.CumulantCalc.autoCumulantWithLag;

/**
 * Per-pixel order-8 auto-cumulant with lags of one to 7 frames, computed as in Kernel_ACSOFI6Lag.
 */
public class Kernel_ACSOFI8Lag extends Kernel_ACSOFI6Lag {

    public Kernel_ACSOFI8Lag() {
        order = 8;
    }
}
