/*
 * Runs one owner action, chosen by the integer in action, when the task is executed as a Runnable.
 * The caller sets action before handing the task off, and codes without a case do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class ActionTask implements Runnable
{
	public int action;
	private MainMidlet owner;
	
	public ActionTask(MainMidlet owner)
	{
		this.owner = owner;
	}
	
	public final void run()
	{
        switch (action) 
        {
        	case 2:
        		
        		// Failures during cleanup are swallowed so that notifyDestroyed still runs.
        		try 
        		{
                		owner.cleanUp();
                }
        		catch (Exception e) {}

            //Destroy the MIDlet
        		owner.midlet.notifyDestroyed();
            break;
            
        	case 3:
        		
        		owner.dispatchAction(22, true);
            break;
            
        	case 4:
        		
        		// Both flags are passed to the reload first and only then cleared, so the next
        		// reload sees false unless something sets them again.
        		owner.reloadLayers(owner.needsReload, owner.needsRebuild);
        		
        		owner.needsReload = false;
        		owner.needsRebuild = false;
                
                // serviceRepaints makes any pending paint of the map screen finish before run
                // returns, unless repaints are suppressed.
                if (owner.suppressRepaint == false) 
                {
                	((Canvas) owner.mapScreen).serviceRepaints();
                }    
            break;
            
        	case 5:
        		
        		owner.mapScreen.reloadTiles();
        		// Row 5 is the Settings entry of the Car remote menu.
        		owner.carRemote.showMainMenu();
        		
        		PlaceListScreen.mainList.setSelectedIndex(5, true);
        		owner.mapScreen.toggleMenu();
            break;
            
        	case 1:
        		
        		SettingsManager.deleteRecordStore("");
            break;
        }
	}
}
