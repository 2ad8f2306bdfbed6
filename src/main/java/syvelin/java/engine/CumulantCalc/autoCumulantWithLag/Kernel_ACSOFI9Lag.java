/*
 * Sets order to 9; at the default lag 1, 100 frames leave 92 windows.
 */
package syvelin.java.engine.CumulantCalc.autoCumulantWithLag;

/**
 * Per-pixel order-9 auto-cumulant with lags of one to 8 frames, computed as in Kernel_ACSOFI6Lag.
 */
public class Kernel_ACSOFI9Lag extends Kernel_ACSOFI6Lag {

    public Kernel_ACSOFI9Lag() {
        order = 9;
    }
}
