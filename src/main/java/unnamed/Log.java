/*
 * Logging entry points with empty bodies, so calls to log and logVerbose do nothing.
 */
package unnamed;

public class Log {
	
	public static String tag = "";
	public static String message = "";
	
	public static void log(String message) {
	}

	public static void logVerbose(String message) {
	}

}
