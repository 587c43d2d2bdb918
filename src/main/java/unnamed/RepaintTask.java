/*
 * Timer task that works only while the map screen exists and has a touch overlay. Each run counts
 * a tick on that overlay, redraws the map on ticks 1, 4, 7 and so on, repaints the canvas, and
 * then requests garbage collection.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class RepaintTask extends TimerTask {
   private MainMidlet canvas;

   public RepaintTask(MainMidlet navigator) {
      this.canvas = navigator;
   }

   public final void run() {
      if(this.canvas.mapScreen != null) {
         MapOverlay state;
         if((state = this.canvas.mapScreen.touchOverlay) != null) {
            ++state.tickCount;
            if(state.tickCount % 3 == 1) {
               this.canvas.repaintMap();
            }

            ((Canvas)this.canvas.mapScreen).repaint();
         }
      }

      System.gc();
   }
}
