package unnamed;

class CacheRecord
{

    public static int typeOne   = 1;
    public static int typeTwo   = 2;
	public static int typeThree = 3;
	public static int typeFour  = 4;
    public static int typeFive  = 5;



	public static int stateOne   = 1;
    public static int stateTwo   = 2;
	public static int stateThree = 3;
	public static int stateFour  = 4;
    public static int stateFive  = 5;

    public int id = -1;
	public String name = "";
	public int size = -1;
	public long timestamp = -1;
	public byte[] data = null;
	public Object payload = null;
	public String key = null;


}
