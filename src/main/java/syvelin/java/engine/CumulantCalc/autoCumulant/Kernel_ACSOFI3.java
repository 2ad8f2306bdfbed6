/*
 * Sets order to 3 before SOFIAlgorithm; all computation is inherited unchanged.
 */
package syvelin.java.engine.CumulantCalc.autoCumulant;

/**
 * Computes a per-pixel order-3 auto-cumulant over time, as Kernel_ACSOFI2 does.
 */
public class Kernel_ACSOFI3 extends Kernel_ACSOFI2 {

  public Kernel_ACSOFI3() {
    order = 3;
  }
}
