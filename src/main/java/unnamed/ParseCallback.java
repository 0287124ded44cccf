/*
 * Callback type whose handle method receives a BackgroundRequest to process.
 */
package unnamed;

public interface ParseCallback {
	public void handle(BackgroundRequest br);
}
