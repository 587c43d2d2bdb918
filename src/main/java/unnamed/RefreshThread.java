package unnamed;

/**
 * Downloads a screen's content again every interval seconds until cancelled. A login that answers
 * while the thread waits sets responseReady and wakes it for an early refresh.
 */
public final class RefreshThread extends Thread
{
    private final PlaceListScreen screen;
    private int interval;
    private boolean cancelled;
    public boolean responseReady;

    public RefreshThread(PlaceListScreen screen, int interval)
    {
        this.screen = screen;
        this.interval = interval;
    }

    public final synchronized void setInterval(int interval)
    {
        this.interval = interval;
        notify();
    }

    public final synchronized void cancel()
    {
        cancelled = true;
        notify();
    }

    public final void run()
    {
        while (true)
        {
            synchronized (this)
            {
                try
                {
                    if (!cancelled && !responseReady)
                    {
                        wait(interval * 1000L);
                    }
                }
                catch (InterruptedException e)
                {
                }
                responseReady = false;
                if (cancelled)
                {
                    return;
                }
            }
            SettingsManager.downloader.enqueue((DataSink) screen);
        }
    }
}
