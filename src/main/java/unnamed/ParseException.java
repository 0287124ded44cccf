/*
 * IOException that carries a line, a column and an optional cause. The message gets a "
 * @line:column" suffix, and a null message becomes "Parse Exception"; for example ("bad token",
 * null, 3, 7) gives "bad token @3:7". printStackTrace also prints the cause's trace.
 */
package unnamed;

import java.io.IOException;

public class ParseException extends IOException {
    protected int line = -1;
    protected int column = -1;
    protected Exception cause;

    public ParseException(String message,
                                  Exception cause,
                                  int line,
                                  int column) {
        super((message == null ? "Parse Exception" : message)
              + " @" + line + ":" + column);
        this.cause = cause;
        this.line = line;
        this.column = column;
    }

    public void printStackTrace() {
        super.printStackTrace();
        if (cause != null) 
        cause.printStackTrace();
    }
}
