/*
 * Passes message, cause, lexical state and line number to ParseException.
 */
package unnamed;

class AppException extends ParseException {

	AppException(String msg, int lexicalState, int lineNum, Exception nex) {
		super(msg, nex, lexicalState, lineNum);
		
	}
	
}
