/*
 * Thread that passes one media player event to the VideoScreen's onPlayerEvent, so the handler
 * runs on its own thread after start.
 */
package unnamed;

import javax.microedition.media.Player;

public class PlayerThread extends Thread {
	VideoScreen handler=null;
	Player player;
	String event;
	Object eventData;
	PlayerThread(VideoScreen handler, Player player, String event, Object eventData) {
		this.handler = handler;
		this.player = player;
		this.event = event;
		this.eventData = eventData;
	}
	
	public void run() {
		handler.onPlayerEvent(player, event, eventData);
	}
}
