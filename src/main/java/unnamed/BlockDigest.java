package unnamed;

public abstract class BlockDigest {


	// last partial input block
	private byte[] buffer = new byte[4];
	private int bufferOffset = 0;

	// total number of input bytes processed
	private long byteCount;

	protected BlockDigest() {
	}
	/**
	 * Update the message digest with a single byte.
	 * 
	 * @param b the input byte to be entered.
	 */
	public void update(byte b) {
		buffer[bufferOffset++] = b;

		if (bufferOffset == buffer.length) {
			processWord(buffer, 0);
			bufferOffset = 0;
		}

		byteCount++;
	}


    public void update(byte[] input, int inOff, int length) {
        //
        // fill up the partially filled buffer byte by byte
        //
        while ((bufferOffset != 0) && (length > 0)) {
            update(input[inOff]);
            inOff++;
            length--;
        }

        //
        // process any whole words of input data
        //
        while (length > buffer.length) {
            processWord(input, inOff);
            inOff += buffer.length;
            length -= buffer.length;
            byteCount += buffer.length;
        }

        //
        // save any remaining input bytes in the buffer
        //
        while (length > 0) {
            update(input[inOff]);
            inOff++;
            length--;
        }
    }

	/**
	 * Close the message digest: pad the data, append the length and
	 * process the last block. The caller reads the digest, then resets.
	 */
	public void finish() {


		// length of the message in bits
		long lengthBits = (byteCount << 3);

		update((byte) 0x80); // append bit "1" followed by seven "0" bits

		// append "0" bytes until the block is complete
		while (bufferOffset != 0) {
			update((byte) 0);
		}

		writeLength(lengthBits);                                          

		processBlock();                                                
	}

	/**
	 * Clears the input buffer and resets the byte counter to zero.
	 */
	public void reset() {
		byteCount = 0;
		bufferOffset = 0;
		for (int i = 0;i < buffer.length; i++) { 
			buffer[i] = 0;
		}
	}
	/** 
	 * Process one full input word starting at the given offset.
	 */
	protected abstract void processWord(byte[] buffer, int offset);

	/**
	 * Add the total number of bits in the original message.
	 */                               
	protected abstract void writeLength(long lengthInBits);

	/**
	 * Process the current block.
	 */
	protected abstract void processBlock();
}
