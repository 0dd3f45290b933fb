package app.sync;

import app.signal.StopSignal;

public final class ShutdownHelper {

  public final StopSignal state = new StopSignal();

  /** Marks the state as stopped once and wakes any threads waiting on its lock */
  public final void shutdown() {
    synchronized (state.lock) {
      // Checked under the lock so repeated calls do nothing and onShutdown runs once.
      if (!state.stopped) {
        state.stopped = true;
        state.lock.notifyAll();
        state.onShutdown();
      }
    }
  }

}
