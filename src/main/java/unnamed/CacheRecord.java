/*
 * Plain holder for one request's result: numbered status and state codes, plus fields for a
 * message, response code, max age, raw bytes, a payload and a key.
 */
package unnamed;

class CacheRecord
{

    public static int STATUS_DENIED = 1;
    public static int STATUS_FAILED = 2;
	public static int STATUS_CANCELLED = 3;
	public static int STATUS_READ_FAILED = 4;
    public static int STATUS_HTTP_ERROR = 5;



	public static int STATE_CONNECTED = 1;
    public static int STATE_RETRYING = 2;
	public static int STATE_SENT = 3;
	public static int STATE_REDIRECTED = 4;
    public static int STATE_DONE = 5;

    public int status = -1;
	public String message = "";
	public int responseCode = -1;
	public long maxAge = -1;
	public byte[] data = null;
	public Object payload = null;
	public String key = null;


}
