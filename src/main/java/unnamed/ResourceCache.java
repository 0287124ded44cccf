/*
 * Reads a packed resource file into static name-to-bytes tables that all instances share: kind 0
 * fills the A tables and kind 1 fills the B tables. An instance only selects which pair of tables
 * its loads fill. Names are lower-cased both when stored and in get(), so lookups ignore case.
 * get() and the loaders lock the same data table.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class ResourceCache
{
  private static long versionA = 0;
  private static Hashtable offsetsA = new Hashtable();
  private static long versionB = 0;
  private static Hashtable offsetsB = new Hashtable();
  private static Hashtable dataA = new Hashtable();
  private static Hashtable dataB = new Hashtable();
  private byte kind;
  
  public ResourceCache(final byte kind) {
	  this.kind = kind;
  }
  
  // Loads a packed resource file into memory: 8 byte header, version, entry count,
  // then the offset entries followed by the data entries
  public void load(final byte[] data) throws IOException, LoadException {
    int index = 0;
    DataInputStream stream = null;
    
    stream = new DataInputStream(new ByteArrayInputStream(data));

    try {
      byte[] header = new byte[8];
      stream.read(header, 0, 8);
      if (this.kind == 0) {versionA = stream.readInt();}
      else {if (this.kind == 1) {versionB = stream.readInt();}}

      // Ints are read big-endian, as DataInputStream does. All offset entries come before all data
      // entries, so the two loops must run in this order.
      int count = stream.readInt();
	  
      for (index = 0; index < count; index++) {readOffsetEntry(stream);}
      for (index = 0; index < count; index++) {readDataEntry(stream);}
    }
    
    catch(OutOfMemoryError e) {throw new LoadException (e.getMessage ());}
    
    finally {
    	if (null != stream) {
    		try {stream.close();}
    		catch (IOException e) {e.printStackTrace();}
    	}
    }
  }
  
  
  private void readOffsetEntry(final DataInputStream stream)
      throws IOException {
      int offset = 0;
      byte[] test = null;
      // Each offset entry is an int name length, the name bytes, then an int offset, which is
      // stored as a Long.
      test = new byte[stream.readInt()];
      stream.read(test, 0, test.length);
      String id = new String(test).toLowerCase();
      
	
      offset = stream.readInt();
  
      if (this.kind == 0) {
    	  // The offset put locks the data table, the same monitor that get() takes.
    	  synchronized (this.dataA) {
    		  this.offsetsA.put(id, new Long(offset));
    		  }
    	  		}
      else {if (this.kind == 1) {
    	  synchronized (this.dataB) {this.offsetsB.put(id, new Long(offset)); }
  	  		}
      }

    }
  
  private void readDataEntry(final DataInputStream stream)
      throws IOException {
      byte[] bdata = null;
      // Each data entry is an int name length, the name, an int data length, then the data; a
      // later entry with the same name replaces the earlier one.
      bdata = new byte[stream.readInt()];
      stream.read(bdata, 0, bdata.length);
      String nameStr = new String(bdata).toLowerCase();
      bdata = new byte[stream.readInt()];
      stream.read(bdata, 0, bdata.length);
      if (this.kind == 0) {
    	  synchronized (this.dataA) {this.dataA.put(nameStr, bdata);
    	  }
      }
      else {
          if (this.kind == 1) {
        	  synchronized (this.dataB) {this.dataB.put(nameStr, bdata);}
      	  		}
    }
  }

public static byte[] get(final String name, final byte kind){
    String key = null;
    key = name.toLowerCase();
    if (kind == 0) {
    	// Returns the stored array itself, not a copy; it is null when the name is missing or when
    	// the kind is neither 0 nor 1.
    	synchronized (ResourceCache.dataA) {return (byte[])ResourceCache.dataA.get(key);}
    } else {if (kind == 1) {
    	synchronized (ResourceCache.dataB) {return (byte[])ResourceCache.dataB.get(key);}
      }}
    return null;
  }
  
  public static void clear()
  {
    // Empties the kind 0 offset and data tables key by key; the kind 1 tables and both versions
    // are left unchanged.
    Enumeration en1 = ResourceCache.offsetsA.keys();
    String id = null;
    while(en1.hasMoreElements())
    {
      id = (String)en1.nextElement();
      ResourceCache.offsetsA.remove(id);
    }
    en1 = ResourceCache.dataA.keys();
    while(en1.hasMoreElements())
    {
      id = (String)en1.nextElement();
      ResourceCache.dataA.remove(id);
    }
  }


  // Detects the byte order mark: 1 UTF-8, 3 UTF-16 LE, 4 UTF-32 BE, 5 UTF-32 LE, -1 none
  public static int detectEncoding(final byte[] bytes)
  {
	  // Masking with 255 turns each signed byte into a value from 0 to 255, so it can be compared
	  // with the unsigned values.
	  if((bytes[0] & 255) == 239 && (bytes[1] & 255) == 187 && (bytes[2] & 255) == 191)return 1;
	  if((bytes[0] & 255) == 255)
	  {
		  if((bytes[1] & 255) == 254)
		  {
			  // The UTF-32 LE mark begins with the UTF-16 LE mark, so the two trailing zero bytes
			  // are checked before settling on UTF-16.
			  if((bytes[2] & 255) == 0 && (bytes[3] & 255) == 0)return 5;
			  return 3;
		  }
	  }
	  else if((bytes[0] & 255) == 0 && (bytes[1] & 255) == 0 && (bytes[2] & 255) == 254 && (bytes[3] & 255) == 255)return 4;
	  return -1;

  }

}
