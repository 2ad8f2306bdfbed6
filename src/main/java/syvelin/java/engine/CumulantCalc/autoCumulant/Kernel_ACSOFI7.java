/*
 * Sets order to 7 before SOFIAlgorithm; all computation is inherited unchanged.
 */
package syvelin.java.engine.CumulantCalc.autoCumulant;

/**
 * Computes a per-pixel order-7 auto-cumulant over time, as Kernel_ACSOFI2 does.
 */
public class Kernel_ACSOFI7 extends Kernel_ACSOFI2 {

  public Kernel_ACSOFI7() {
    order = 7;
  }
}
