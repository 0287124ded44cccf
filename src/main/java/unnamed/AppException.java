/*
 * Passes message, cause, line and column to ParseException.
 */
package unnamed;

class AppException extends ParseException {

	AppException(String msg, int line, int column, Exception nex) {
		super(msg, nex, line, column);
		
	}
	
}
