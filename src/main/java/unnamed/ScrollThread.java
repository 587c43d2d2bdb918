/*
 * Scrolls a map view continuously on a background thread while a velocity is set. Callers set dx
 * and dy through the synchronized setters, which wake the thread. run then calls moveView every 35
 * ms or sooner, speeding up over consecutive steps, and waits again once both deltas are zero.
 */
package unnamed;

public final class ScrollThread extends Thread implements TrackingUrls
{
    private MapCanvas view;
    private int dx;
    private int dy;
    private int stepCount;
    /**
     * run ends when it next checks this flag. Setting it does not wake a waiting thread by itself;
     * a setter call or the end of a step's pause is needed.
     */
    public boolean stopRequested;

    public ScrollThread(MapCanvas view)
    {
        this.view = view;
    }

    public final void run()
    {
        // An InterruptedException is swallowed and the loop carries on.
        for(stopRequested = false; !stopRequested; )
        {
            try
            {
                while(dx == 0 && dy == 0 && !stopRequested)
                {
                    // Idle time resets the step count, so each new movement starts slowly.
                    stepCount = 0;
                    synchronized(this)
                    {
                        // Checked again under the lock, so a setter's notify cannot come before the wait.
                        if(dx == 0 && dy == 0 && !stopRequested)
                        {
                            wait();
                        }
                    }
                }
                
                if(!stopRequested)
                {
                    if(view.mapController.gpsMenu != null)
                    {
                        SettingsManager.lastUpdateTime = System.currentTimeMillis();
                    }
                    stepCount++;
                    // Steps 1 to 4 move half the delta, steps 5 to 9 the full delta, steps 10 to
                    // 14 four times it and later steps eight times. For dx 8 that gives 4, 8, 32
                    // and then 64; since halving rounds down, dx 1 moves nothing for the first
                    // four steps.
                    int stepX = dx;
                    int stepY = dy;
                    // Scroll slowly at first, then accelerate
                    if(stepCount < 5)
                    {
                        stepX >>= 1;
                        stepY >>= 1;
                    }
                    else if(stepCount >= 10 && stepCount < 15)
                    {
                        stepX <<= 2;
                        stepY <<= 2;
                    }
                    else if(stepCount >= 15)
                    {
                        stepX <<= 3;
                        stepY <<= 3;
                    }
                    if(view.autoScroller.isPending())
                    {
                        // While autoScroller is pending, the step doubles for each level its index
                        // is above the view zoom and halves for each level below; a difference of
                        // 2 gives four times the step.
                        int zoomDiff;
                        if((zoomDiff = view.autoScroller.index - view.viewPoint.zoom) > 0)
                        {
                            stepX <<= zoomDiff;
                            stepY <<= zoomDiff;
                        }
                        else if(zoomDiff < 0)
                        {
                            stepX >>= -zoomDiff;
                            stepY >>= -zoomDiff;
                        }
                    }
                    view.moveView(stepX, stepY);
                    synchronized(this)
                    {
                        // A setter's notify ends this pause early, so a new velocity takes effect
                        // at once.
                        wait(35L);
                    }
                }
                else
                {
                    return;
                }
            }
            
            catch(InterruptedException ex)
            {
            }
        }
    }

    public final synchronized void setDx(int deltaX)
    {
        dx = deltaX;
        notify();
    }

    public final synchronized void setDy(int deltaY)
    {
        dy = deltaY;
        notify();
    }

    public final synchronized void setVelocity(int deltaX, int deltaY)
    {
        dx = deltaX;
        dy = deltaY;
        notify();
    }
}
