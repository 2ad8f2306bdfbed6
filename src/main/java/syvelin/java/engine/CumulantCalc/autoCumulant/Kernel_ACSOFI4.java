/*
 * Sets order to 4 before SOFIAlgorithm; all computation is inherited unchanged.
 */
package syvelin.java.engine.CumulantCalc.autoCumulant;

/**
 * Computes a per-pixel order-4 auto-cumulant over time, as Kernel_ACSOFI2 does.
 */
public class Kernel_ACSOFI4 extends Kernel_ACSOFI2 {

  public Kernel_ACSOFI4() {
    order = 4;
  }
}
