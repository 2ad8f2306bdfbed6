/*
 * Sets order to 5 before SOFIAlgorithm; all computation is inherited unchanged.
 */
package syvelin.java.engine.CumulantCalc.autoCumulant;

/**
 * Computes a per-pixel order-5 auto-cumulant over time, as Kernel_ACSOFI2 does.
 */
public class Kernel_ACSOFI5 extends Kernel_ACSOFI2 {

  public Kernel_ACSOFI5() {
    order = 5;
  }
}
