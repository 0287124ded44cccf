package unnamed;

/**
 * Told of the canvas's status: a code, a message and three figures.
 */
public interface PageCallback {
	void onStatus(int code, String message, int readBytes, int maxBytes, int total);
}
