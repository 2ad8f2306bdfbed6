/*
 * Sets order to 6 before SOFIAlgorithm; all computation is inherited unchanged.
 */
package syvelin.java.engine.CumulantCalc.autoCumulant;

/**
 * Computes a per-pixel order-6 auto-cumulant over time, as Kernel_ACSOFI2 does.
 */
public class Kernel_ACSOFI6 extends Kernel_ACSOFI2 {

  public Kernel_ACSOFI6() {
    order = 6;
  }
}
