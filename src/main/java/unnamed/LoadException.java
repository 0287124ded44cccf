/*
 * Checked throwable with an optional message, raised by ResourceCache.load when memory runs out.
 */
package unnamed;

public class LoadException extends Throwable
{
    public LoadException ()
    {
        super ();
    }
    public LoadException (final String s)
    {
        super (s);
    }


}
