/*
 * Lets callers read the written bytes without the copy that toByteArray makes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/** Gives access to the internal byte buffer to avoid extra copying */
public class ExposedByteBuffer extends ByteArrayOutputStream {
	
	public ExposedByteBuffer() {
		super();
	}
	
	public ExposedByteBuffer(int size) {
		super(size);
	}
	
	/**
	 * The array can be longer than the data; only the first size() bytes are valid.
	 */
	public synchronized byte[] getBuffer() {
		return buf;
	}
}
