package unnamed;

import com.mot.iden.device.StatusManager;
import com.motorola.iden.position.AggregatePosition;
import com.motorola.iden.position.PositionConnection;

/**
 * Thread to poll the GPS for new positions in the background.
 * It works in a loop and pauses when no positions are needed.
 */
public final class GpsPollThread extends Thread {

	/** GPS controller */
	private IdenPositioner controller;

	/** Number of consecutive GPS good fixes */
	private int consecutiveGoodFixes;
	/** Number of total failed GPS fixes */
	private int failureCount;
	/** Delay between reconnects */
	private int waitDelay;

	/**
	 * Basic constructor.
	 * @param controller	the GPS controller for both the thread and start position
	 */
	public GpsPollThread(IdenPositioner controller) {
		super();
		this.controller = controller;
	}

	public final void run() {

		// Loop indefinitely waiting for someone to ask for a position
		while (!this.controller.isStopped()) {

			// Wait for a position request from start position
			while (!this.controller.hasWork() && !this.controller.isStopped()) {
				// wait() needs this thread object's monitor. The connected field is read under it, so
				// pollReceiver's notify cannot come between that check and the wait (hasWork is not
				// called here: close holds the controller while it takes this monitor). The enclosing
				// while rechecks its condition after every wakeup.
				synchronized (this) {
					try {
						if (!this.controller.connected) this.wait();
					} catch (InterruptedException ie) {}
				}
			}
			PositionConnection positionConnection = (PositionConnection) this.controller.connection;
			this.waitDelay = 2000;

			// Used to restart loop when positions are not needed
			String type = "low";
			while (this.controller.hasWork() && !this.controller.isStopped()) {

				// Read current GPS status and position data from the radio
				if (StatusManager.getStatus(1) <= 0 ||
						this.failureCount == 0) {
					type = "high";
					if (this.consecutiveGoodFixes > 2) {
						// After three good fixes in a row, the request becomes
						// "delay=high;fix=extended".
						type += ";fix=extended";
					}
				}
				AggregatePosition position = positionConnection.getPosition("delay=" + type);
				// pendingPosition is set and notify() is called under the controller's monitor,
				// which notify() requires.
				synchronized (this.controller) {

					// Null response from the connection overrides position
					int status = positionConnection.getStatus();
					if (status == 1 &&
							position != null) {
						this.controller.pendingPosition = position;
					} else {
						this.controller.pendingPosition = null;
					}

					// Update failure counters for the current position
					if (position != null) {
						int error = position.getResponseCode();
						switch (status) {
						case 1:
							switch (error) {
							case 0:
								this.consecutiveGoodFixes++;
								// A good fix clears the failure count, which allows high accuracy
								// again on the next pass.
								this.failureCount = 0;
								break;
							case 2:
							case 4:
								this.consecutiveGoodFixes = 0;
								break;
							}
							break;
						case -3:
							switch (error) {
							case 1:
							case 3:
								this.consecutiveGoodFixes = 0;
								this.failureCount++;
								break;
							}
							break;
						}
					}

					// If too many failures, retry less often
					if ((type.equals("high") &&
							this.failureCount >= 5)) {
						// At 5 or more failures, high accuracy falls back to low.
						type = "low";
					} else if (type.equals("low") && this.failureCount >= 15 && this.failureCount < 17) {
						// At 15 or 16 failures, low switches to "no" with shorter 1.5 s waits.
						type = "no";
						this.waitDelay = 1500;
					} else if (type.equals("no") && this.failureCount >= 17) {
						// At 17 or more, it waits 20 s, clears the count and restarts at low.
						this.waitDelay = 20000;
						this.failureCount = 0;
						type = "low";
					} else {
						this.waitDelay = 2000;
					}

					// Wake up threads waiting on the controller
					this.controller.notify();
				}

				// Wait for a little bit in case request cancelled
				if (this.controller.hasWork() && !this.controller.isStopped()) {
					synchronized (this) {
						try {
							// This is a timed wait; notify() on this thread object ends it early.
							this.wait(this.waitDelay);
						} catch (InterruptedException ie) {}
					}
				}
			}
		}
	}
}
