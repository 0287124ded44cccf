/*
 * Plain holder for one request's URL, method, parameters, tag and progress listener.
 */
package unnamed;

class Request {

    public String url = null;

    public String method = null;

    public String params = null;

    public Object tag = null;

    public ProgressListener listener;

}
