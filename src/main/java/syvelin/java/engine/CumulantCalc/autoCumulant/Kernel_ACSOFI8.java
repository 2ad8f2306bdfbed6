/*
 * Sets order to 8 before SOFIAlgorithm; all computation is inherited unchanged.
 */
package syvelin.java.engine.CumulantCalc.autoCumulant;

/**
 * Computes a per-pixel order-8 auto-cumulant over time, as Kernel_ACSOFI2 does.
 */
public class Kernel_ACSOFI8 extends Kernel_ACSOFI2 {

  public Kernel_ACSOFI8() {
    order = 8;
  }
}
