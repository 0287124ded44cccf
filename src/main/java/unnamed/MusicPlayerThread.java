/*
 * Carries a player, an event and its data so that run() can pass them to the owner's
 * onPlayerEvent on a separate thread, letting the caller return at once.
 */
package unnamed;

import javax.microedition.media.Player;

/**
 * A handy object to give back control while a Player is playing something.
 */

public class MusicPlayerThread extends Thread
{
  MusicPlayer owner;
  Player player = null;
  String event = null;
  Object eventData = null;

  MusicPlayerThread (MusicPlayer m, Player p, String e, Object data)
  {
    owner = m;
    player = p;
    event = e;
    eventData = data;
  }

  public void run ()
  {
    owner.onPlayerEvent(player, event, eventData);
  }
}
