/*
 * Declares index-ordered waiting plus notify methods; the four constants are implicitly public
 * static final.
 */
package v;

/** 顺序控制器<br> */
public interface WaitCoordinator {

  static final int LOOP_COUNT = 2;

  static final int YIELD_COUNT = 10;

  static final int STOP_COUNT = 110;

  static final int PARK_NANO = 20000;

  /** 顺序等待<br> */
  public void _wait(final long index);

  /**
   * Takes a count alongside the index and returns an int.
   */
  public int _waitCount(final int count, final long index);

  public void _notifyAll();

  public void _notify();

}
