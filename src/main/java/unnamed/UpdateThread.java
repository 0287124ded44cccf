package unnamed;

import java.util.Vector;

/**
 * Background thread that periodically updates a list of Updatable items
 * while it has been signalled to work.
 */
public class UpdateThread extends Thread {

	boolean running = false;
	boolean waiting = false;
	long lastRunTime = 0;

	Vector items;
	// see if we have anything to do
	volatile boolean hasWork = false;

	private synchronized void clearItems() {
		synchronized(items) {
			items.removeAllElements();
		}
	}

	public synchronized void addItem(Updatable item) {
		synchronized(items) {
			items.addElement(item);
		}
	}

	private synchronized void processItems() {
        Log.log("DIM updateItems("+items.size()+")...");
		if (items.size() == 0 || !hasWork) {
			hasWork = false;
		} else {
			long now = System.currentTimeMillis();
            
			for (int i = 0; i < items.size() && hasWork; i++) {
                Log.log("DIM looping("+i+")...");
				Updatable item = (Updatable) items.elementAt(i);
				if (item.isUpdated()) {
					synchronized (items) {
						if (items.removeElement(item)) {
							i--;
						}
					}
				} else if (item.isExpired()) { 
					if (!item.isEnabled()) {
						item.update(now);
					} else {
						if (now - item.getLastUpdate() > item.getInterval()) {
                            Log.log("DIM updating periodic...");
							// remove the item once its update reports completion
							if (item.update(now)) {
								synchronized(items) {
									if (items.removeElement(item)) {
										i--;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public void pause() {
		hasWork = false;
	}

	// from now on, process nothing until signalled.
	public void cancel() {
		hasWork = false;
		clearItems();
	}

	public synchronized void shutdown() {
		running = false;
		hasWork = false;
		clearItems();
		this.notify();
	}

	public synchronized void signal() {
		lastRunTime = System.currentTimeMillis();
		hasWork = true;
		if (waiting) {
			this.notify();
		}
	}

    public void run() {
		synchronized (this) {
			while (running) {
	            Log.log("DIM run loop...");
				if (!hasWork) {
					try {
	                    Log.log("DIM waiting...");
						waiting = true;
						this.wait();
						waiting = false;
					} catch (InterruptedException ie) {}
				} 
				try {
					if (running && hasWork){
						processItems();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (items.size() == 0) {
					hasWork = false;
				} else {
					// try to keep this loop running every second
					long then = System.currentTimeMillis();
					Thread.yield();
					long elapsed = System.currentTimeMillis() - then;
					long th = 1000 - elapsed;
					if (th > 0) { //th is the time to wait (decrement)
						try {
							wait(1000);
						} catch (Exception e) {}
					}
				}
			}
		}
    }

    UpdateThread() { 
		items = new Vector();
        Log.log("DIM starting...");
        running = true;
        start();
    }
}
