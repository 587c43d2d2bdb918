/*
 * Collects quick zoom steps into one zoom change. stepUp and stepDown move a target level in index
 * within the view's range, mark a zoom as pending, repaint and wake the thread. run waits for a
 * pending step, then waits until a full second passes with no further step, and then calls
 * zoomTo(index) and stops downloads. index and pending are shared with the UI thread under the
 * object's lock.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class ZoomThread extends Thread implements TrackingUrls
{
    public boolean stopped;
    /**
     * Target zoom level; it is only read back while pending is true.
     */
    public int index;
    private boolean pending;
    private MapCanvas view;

    public ZoomThread ( MapCanvas view)
    {
        this.view = view;
    }

    public final synchronized void stepDown()
    {
        int zoom = this.view.viewPoint.zoom;

        // The first step of a burst starts from the view's current zoom and resets scrolling;
        // later steps build on index instead.
        if (!this.pending)
        {
            this.view.resetScroll(this.view.viewPoint.zoom, true);
            this.pending = true;
        }
        else
        {
            zoom = this.index;
        }

        if (zoom > this.view.minZoom())
        {
            this.index = zoom - 1;
        }
        else
        {
            this.index = zoom;
        }

        ((Canvas)this.view).repaint();
        this.notify();
    }

    public final synchronized void stepUp()
    {
        int zoom = this.view.viewPoint.zoom;

        // With zoom 10 and a maximum of 12, three quick steps up set index to 11, 12 and then 12
        // again.
        if (!this.pending)
        {
            this.view.resetScroll(this.view.viewPoint.zoom, true);
            this.pending = true;
        }
        else
        {
            zoom = this.index;
        }

        if (zoom < this.view.maxZoom())
        {
            this.index = zoom + 1;
        }
        else
        {
            this.index = zoom;
        }

        ((Canvas)this.view).repaint();
        this.notify();
    }

    public final synchronized boolean isPending()
    {
        return this.pending;
    }

    public final void run()
    {
        this.stopped = false;

        while (!this.stopped)
        {
            while (!this.stopped && !this.pending)
            {
                try
                {
                    synchronized (this)
                    {
                        // Checked again under the lock, so a step's notify cannot come before the wait.
                        if (!this.stopped && !this.pending)
                        {
                            this.wait();
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    ;
                }
            }

            if (this.stopped)
            {
                return;
            }

            try
            {
                long startTime = System.currentTimeMillis();

                synchronized (this)
                {
                    // A step's notify ends this wait early, and the elapsed-time check below
                    // detects that.
                    this.wait(1000L);
                }

                // Another step arrived within a second: keep waiting
                if (System.currentTimeMillis() - startTime < 1000L)
                {
                    continue;
                }

                synchronized (this)
                {
                    // Cleared before zooming, so the next step starts again from the view's new
                    // zoom.
                    this.pending = false;
                    ((Canvas)this.view).repaint();
                    this.view.zoomTo(this.index);
                    this.view.stopDownloads();
                }
            }
            catch (InterruptedException e)
            {
                ;
            }
        }
    }
}
