package unnamed;

class Request {

    public String url = null;

    public String name = null;

    public String path = null;

    public Object tag = null;

    public ProgressListener listener;

}
