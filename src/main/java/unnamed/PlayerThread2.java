/*
 * Carries a player, a locator and an argument so that run() can pass them to the owner's
 * onPlayerEvent on a separate thread, letting the caller return at once.
 */
package unnamed;

import javax.microedition.media.Player;

/**
 * A handy object to give back control while a Player is playing something.
 */

public class PlayerThread2 extends Thread
{
  MusicPlayer owner;
  Player player = null;
  String locator = null;
  Object argument = null;

  PlayerThread2 (MusicPlayer m, Player p, String l, Object arg)
  {
    owner = m;
    player = p;
    locator = l;
    argument = arg;
  }

  public void run ()
  {
    owner.onPlayerEvent(player, locator, argument);
  }
}
