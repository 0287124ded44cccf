/*
 * Caches byte arrays keyed by URL in an RMS record store, one record per entry, plus an index
 * record whose id is indexId. In memory the index is a Hashtable of IndexEntry (expiry, record
 * id), serialized as repeated UTF key, long expiry and int record id. One shared instance exists
 * at a time, tied to the static store name. open must run before put, which rewrites the whole
 * index after every change; expired entries are purged during index reads and writes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class FileStore {

	private Hashtable entries;
	private RecordStore store;
	private int indexId = 1;
	/**
	 * Static, so delete() always targets the name given to the most recent constructor.
	 */
	private static String storeName;

	private static FileStore instance = null;

	public static FileStore getInstance(String name) {
		// A different name builds a fresh instance with an empty map, which needs open() again.
		if (instance == null || !name.equals(storeName)) {
			instance = new FileStore(name);
		}
		return instance;
	}
	
	public static byte[] load(String url) {
		if (instance == null) {
			// Not opened here; get still works because an empty map returns null before the store
			// is touched.
			instance = new FileStore("PPFileStore");
		}
		return instance.get(url);
	}

	private FileStore(String storeName) {
		entries = new Hashtable();
		FileStore.storeName = storeName;
	}

	public int getIndexId() {
		return indexId;
	}

	public void setIndexId(int indexId) {
		this.indexId = indexId;
	}

	/**
	 * Opens the database file, adds a record for the hash map if there are no record.
	 *
	 */
	public void open() {
		if (store == null) {
			try {
				// The true flag creates the store if it does not exist.
				store = RecordStore.openRecordStore(storeName, true);
			} catch (RecordStoreException e) {
				e.printStackTrace();
				return;
			}
		}
		RecordEnumeration re = null;
		try {
			re = store.enumerateRecords(null, null, true);
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
			return;
		}
		boolean empty = re.numRecords() == 0;
		re.destroy();
		// An empty store gets an empty placeholder record so the index takes the first id; later
		// writes overwrite it through setRecord(indexId).
		if (empty) {
			try {
				indexId = store.addRecord(null, 0, 0);
				Log.log("indexId=" + indexId);
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		} else {
			// the index record already exists
			readMap();
		}
	}
	
	public static void delete() {
		if (instance != null) {
			try {
				if (instance.store != null) {
					instance.store.closeRecordStore();
					instance.store = null;
					// Clearing store lets a later open() open the store again.
					instance.setIndexId(-1);
				}
				// The entries go with the deleted records, so get() finds none of them.
				instance.entries.clear();
				RecordStore.deleteRecordStore(storeName);
			} catch (RecordStoreNotFoundException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Saves this byte[] in a rms db file with a add-on of expiration date
	 */
	void put(String url, long expires, byte[] content) {
		// Content already past a positive expiry is ignored; an expiry of zero or less skips this
		// check.
		if (expires > 0 && expires < System.currentTimeMillis())
			return;

		IndexEntry entry = (IndexEntry)entries.get(url);
		try {
			if (entry == null) {
				// A new URL gets a new record; a known URL has its record overwritten in place and
				// its expiry updated.
				int recordId = store.addRecord(content, 0, content.length);
				entries.put(url,new IndexEntry(expires, recordId));
			} else {
				store.setRecord(entry.recordId, content, 0, content.length);
				entry.expires = expires;
			}
			writeMap();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets cached content, or null if it is missing or expired.
	 */
	byte[] get(String url) {
		IndexEntry entry = (IndexEntry)entries.get(url);
		if (entry == null)
			return null;
		// An expiry equal to the current time already counts as expired, and both the entry and
		// its record are removed.
		if (entry.expires > 0 && entry.expires <= System.currentTimeMillis()) {
			entries.remove(url);
			try {
				store.deleteRecord(entry.recordId);
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
			return null;
		}
		try {
			return store.getRecord(entry.recordId);
		} catch (RecordStoreException e) {
			// An unreadable record drops only the map entry and reports a miss.
			entries.remove(url);
			return null;
		}
	}

	/**
	 * Writes the current map to the index record, deleting expired entries.
	 *
	 */
	private void writeMap() {
		Log.log("Writing MAP");

		ExposedByteBuffer buf = new ExposedByteBuffer();
		DataOutputStream dos = new DataOutputStream(buf);
		String key;
		IndexEntry entry;
		Enumeration keys = entries.keys();
		while (keys.hasMoreElements()) {
			key = (String)keys.nextElement();
			entry = (IndexEntry)entries.get(key);
			// Entries with an expiry of zero or less, which never expire, or one still in the future
			// are serialized; every other entry has its record deleted and is removed from the map.
			if (entry.expires <= 0 || entry.expires > System.currentTimeMillis()) {
				Log.log("entry valid, writing");
				try {
					dos.writeUTF(key);
					dos.writeLong(entry.expires);
					dos.writeInt(entry.recordId);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				continue;
			}
			Log.log("entry expired, deleting");
			try {
				store.deleteRecord(entry.recordId);
				entries.remove(key);
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
		byte[] bytes = buf.getBuffer();
		if (bytes == null)
			return;
		Log.log(new String(bytes));

		try {
			// With records present the index record is overwritten in place; an empty store adds
			// it instead, where the first id is expected to be 1.
			if (store.getNumRecords() > 0) {
				store.setRecord(indexId, bytes, 0, bytes.length);
			} else {
				int indexId = store.addRecord(bytes, 0, bytes.length);
				if (indexId != 1) {
					Log.log("ERROR SAVING FILESTORE INDEX");
				}
				this.indexId = indexId;
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the index record's data and decodes the UTF8 values to the hash
	 * map.
	 *
	 */
	private void readMap() {
		byte[] temp = null;
		try {
			temp = store.getRecord(indexId);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		if (temp != null) {
			Log.log(new String(temp));
			ByteArrayInputStream bais = new ByteArrayInputStream(temp);
			DataInputStream dis = new DataInputStream(bais);
			String key;
			long expire;
			int record;
			int remaining = 0;
			try {
				// The remaining byte count guards the loop and is re-read after each entry, which
				// takes 2 length bytes plus the key bytes, 8 for expiry and 4 for the record id.
				remaining = dis.available();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			while (remaining > 0) {
				try {
					key = dis.readUTF();
					// An empty key ends decoding early.
					if (key == null || key.length() == 0) {
						break;
					}
					expire = dis.readLong();
					record = dis.readInt();
					// An expiry of zero or less never expires and is kept, as is a future one; a past
					// time deletes the content record.
					if (expire <= 0 || expire > System.currentTimeMillis()) {
						entries.put(key,new IndexEntry(expire, record));
					} else {
						Log.log("entry expired, deleting");
						try {
							store.deleteRecord(record);
						} catch (RecordStoreException e) {
							e.printStackTrace();
						}
					}
					remaining = dis.available();
				} catch (IOException e1) {
					e1.printStackTrace();
					// a truncated index cannot be read any further
					break;
				}
			}
		}
	}

}
