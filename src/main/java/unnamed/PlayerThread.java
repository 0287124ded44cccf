package unnamed;

import javax.microedition.media.Player;

public class PlayerThread extends Thread {
	VideoScreen handler=null;
	Player player;
	String locator;
	Object argument;
	PlayerThread(VideoScreen handler, Player player, String locator, Object argument) {
		this.handler = handler;
		this.player = player;
		this.locator = locator;
		this.argument = argument;
	}
	
	public void run() {
		handler.onPlayerEvent(player, locator, argument);
	}
}
