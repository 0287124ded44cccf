/*
 * Keeps string values by key in a MIDP record store, with one record per key holding the bytes of
 * "key:value". Opening the store builds keyIndex, a key-to-record-id table, by reading each record
 * once, so puts and gets then go straight to a record id. One instance is shared, and asking
 * getInstance for another store name replaces it with a freshly opened one. Grouped keys are the
 * group and the key joined with '.'.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class FieldStore
{
  private RecordStore store;
  private Hashtable   keyIndex = new Hashtable();
  private static String storeName; 
  private static FieldStore instance = null;
  
  // Returns the shared store, reopening it when another name is given
    public static FieldStore getInstance (String name)
    {
		if (instance == null || !name.equals(storeName))
		{
			instance = new FieldStore(name);
		}
    return instance;
}

private FieldStore (String s)
  {
    storeName= s;
    loadIndex(s);
  }
  
  
  private void loadIndex( String name )
  {
    RecordEnumeration en = null;
    // The store is created if it is missing; if opening fails, the index stays empty.
    try            { store = RecordStore.openRecordStore( name, true );  }
    catch( RecordStoreException rex ) { rex.printStackTrace(); return; }

    try            { en = store.enumerateRecords( null, null, true );    }
    catch( RecordStoreNotOpenException rex ) { rex.printStackTrace(); return; }

    while( en.hasNextElement() ) {
      try { 
        int id = en.nextRecordId();
        String rec = new String( store.getRecord( id ) );
        
        // The key ends at the first ':', so values may contain ':' but keys may not.
        int x = rec.indexOf( ":" );
        String key = rec.substring( 0, x );
        String val = rec.substring( x + 1 );
        keyIndex.put( key, new Integer( id ) );
      }
      catch( InvalidRecordIDException rex ) { rex.printStackTrace(); }
      catch( RecordStoreException rex )     { rex.printStackTrace(); }
    }
    en.destroy();
  }


  public void putValue( String key, String val )
  {
    Integer recID = (Integer)keyIndex.get( key );
    byte bytes[] = ( key + ":" + val ).getBytes();
    try { 
      // A key not yet indexed gets a new record and its id is remembered; a known key has its
      // record overwritten in place, so each key keeps one record.
      if( recID == null ) {
        int id = store.addRecord( bytes, 0, bytes.length );
        keyIndex.put( key, new Integer( id ) );
      } else {
        store.setRecord( recID.intValue(), bytes, 0, bytes.length );
      }
    } catch( RecordStoreException rex ) { rex.printStackTrace(); }
    
  }


  public void putGroupedValue( String group, String key, String val )
  {
    putValue( group + "." + key, val );
  }

  public String getValue( String key )
  {
    Integer recID = (Integer)keyIndex.get( key );

    if( recID == null )  return null;

    String val = null;
    try {
      String rec = new String( store.getRecord( recID.intValue() ) );
      int x = rec.indexOf(":" );
      if(x < 0) return rec;
      String k = rec.substring( 0, x);
      // A record whose stored key differs from the requested key counts as missing.
      if(!k.equals(key))return null;
      val = rec.substring( x + 1 );

    }
    catch( RecordStoreException rex )    {
      // A record that can no longer be read is dropped from the index, so later lookups for it
      // return null without touching the store.
      keyIndex.remove( key );
    }

	return val;
  }
    
  public String getGroupedValue( String group, String key )
  {
    return getValue( group + "." + key );
  }
}
