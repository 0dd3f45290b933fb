package app.signal;

/** The stopped flag that ShutdownHelper sets once, and the lock that waiting threads wait on. */
public class StopSignal {

  public final Object lock = new Object();

  public boolean stopped;

  /** Run once, under the lock, when shutdown first marks the signal stopped. */
  public void onShutdown() {
  }

}
