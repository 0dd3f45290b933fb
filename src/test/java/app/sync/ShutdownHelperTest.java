/*
 * Checks that ShutdownHelper.shutdown sets its StopSignal's stopped flag and wakes a thread
 * waiting on the signal's lock, and that a second shutdown leaves the flag set.
 */
package app.sync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.signal.StopSignal;
import org.junit.Test;

public class ShutdownHelperTest {

  @Test
  public void shutdownWakesAThreadWaitingOnTheLock() throws InterruptedException {
    ShutdownHelper helper = new ShutdownHelper();
    StopSignal state = helper.state;
    Thread waiter = new Thread(() -> {
      synchronized (state.lock) {
        while (!state.stopped) {
          try {
            state.lock.wait();
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    });
    waiter.start();
    // Spins until the thread is parked in wait(), so shutdown must wake it; if shutdown ran first,
    // the loop would see stopped and never wait.
    while (waiter.getState() != Thread.State.WAITING) {
      Thread.sleep(1);
    }
    helper.shutdown();
    waiter.join(5000);
    assertFalse(waiter.isAlive());
    helper.shutdown();
    assertTrue(state.stopped);
  }

}
