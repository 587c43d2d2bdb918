package unnamed;

import java.util.TimerTask;

// Fires the owner's back command if the owner is still pending.
public final class OwnerTimerTask extends TimerTask {

  private RefreshScreen owner;

  public OwnerTimerTask(RefreshScreen owner_) {
    owner = owner_;
  }

  /**
   * Does nothing once the owner is no longer pending, so a timer firing after the owner has
   * finished has no effect.
   */
  public final void run() {
    if (owner.pending) {
      owner.commandAction(RefreshScreen.backCommand, owner.form);
    }
  }
}
