/*
 * Base for a background thread that reports position readings; it starts lazily and is coordinated
 * through wait and notify on its own monitor. wake marks work pending and starts the thread on
 * first use. tick clears pending and either runs doWork or notifies a waiter. halt sets stopped
 * and then ticks. Subclasses supply the work and the readings.
 */
package unnamed;

public abstract class WorkerThread
  extends Thread
{
  public boolean pending;
  public boolean started = false;
  public boolean stopped = false;
  
  public boolean suspended = false;
  public int fixTime;
  public boolean done = false;
  
  /**
   * Marks work as pending, starts the thread on the first call, then wakes one thread waiting on
   * this object.
   */
  public synchronized void wake()
  {
    pending = true;
    if (!started)
    {
      started = true;
      start();
    }
    notify();
  }
  
  public final synchronized void tick()
  {
    pending = false;
    if (hasWork())
    {
      // doWork runs while this object's lock is held.
      doWork();
      
      return;
    }
    notify();
  }
  
  public abstract GeoPoint getCurrent();
  
  public final boolean isDone()
  {
    return done;
  }
  
  public final synchronized boolean isStopped()
  {
    return stopped;
  }
  
  public synchronized void halt()
  {
    stopped = true;
    tick();
  }
  
  public abstract boolean hasWork();
  
  public abstract void doWork();
  
  public abstract int getCourse();
  
  public abstract int getAltitude();
  
  public abstract int getSpeed();
  
  public final synchronized boolean isStarted()
  {
    return started;
  }
}
