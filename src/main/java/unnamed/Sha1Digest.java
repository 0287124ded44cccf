/*
 * Computes a 160-bit digest. Input arrives one big-endian 32-bit word at a time into the schedule,
 * and each full block of sixteen words is expanded to eighty and mixed into five chaining values
 * over four rounds of twenty steps. writeLength places a 64-bit length in words 14 and 15, and
 * finish writes the chaining values big-endian and resets. toHex formats any byte array as
 * lowercase hex.
 */
package unnamed;

public class Sha1Digest extends BlockDigest {
	/**
	 * Chaining values carried from block to block, starting from the fixed values set in reset.
	 */
	private int h0, h1, h2, h3, h4;

	/**
	 * Words 0-15 hold the current block; words 16-79 are derived in processBlock.
	 */
	private int[] schedule = new int[80];
	/**
	 * Number of words stored in the current block, from 0 to 16.
	 */
	private int offset;

	/**
	 * Standard constructor
	 */
	public Sha1Digest() {
		reset();
	}

	/**
	 * Return the size in bytes of the digest produced by this message digest.
	 * 
	 * @return the size in bytes of the encoded digest.
	 */
	public int getDigestLength() {
		return 20; /* 160 bits */
	}

	/**
	 * Adds one big-endian word to the current block and processes the block
	 * once it holds sixteen words.
	 */
	protected void processWord(byte[] encoded, int off) {
		// Four bytes at off form one word, most significant first: bytes 01 02 03 04 give
		// 0x01020304. The mask stops negative bytes from sign-extending.
		schedule[offset++] = ((encoded[off] & 0xff) << 24)
				| ((encoded[off + 1] & 0xff) << 16)
				| ((encoded[off + 2] & 0xff) << 8) | ((encoded[off + 3] & 0xff));

		// A full block is processed at once, which also sets offset back to 0.
		if (offset == 16) {
			processBlock();
		}
	}

	/**
	 * Writes four bytes starting at pos, high byte first, so out needs room through pos+3.
	 */
	private void writeInt(int value, byte[] out, int pos) {
		out[pos++] = (byte) (value >>> 24);
		out[pos++] = (byte) (value >>> 16);
		out[pos++] = (byte) (value >>> 8);
		out[pos++] = (byte) value;
	}

	protected void writeLength(long x) {
		// If word 14 is already taken, the current block is processed first so the length lands in
		// a fresh, zeroed block.
		if (offset > 14) {
			processBlock();
		}
		// The high 32 bits go to word 14 and the low 32 bits to word 15.
		schedule[14] = (int) (x >>> 32);
		schedule[15] = (int) (x & 0xffffffff);
	}

	/**
	 * Close the digest, writing the final value to out at outOff. The digest
	 * is reset afterwards.
	 */
	public int finish(byte[] out, int outOff) {
		finish();

		// Output occupies out[outOff] through out[outOff+19].
		writeInt(h0, out, outOff);
		writeInt(h1, out, outOff + 4);
		writeInt(h2, out, outOff + 8);
		writeInt(h3, out, outOff + 12);
		writeInt(h4, out, outOff + 16);

		// Resetting lets the same instance start a new digest right away.
		reset();

		return 20;
	}

	/**
	 * reset the chaining variables
	 */
	public void reset() {
		super.reset();
		h0 = 0x67452301;
		h1 = 0xefcdab89;
		h2 = 0x98badcfe;
		h3 = 0x10325476;
		h4 = 0xc3d2e1f0;
		offset = 0;
		// All 80 words are cleared, not just the block, so nothing from a previous digest remains.
		for (int i = 0; i != schedule.length; i++) {
			schedule[i] = 0;
		}
	}

	/*
	 * Ch(x,y,z) = (x AND y) XOR ((NOT x) AND z), used in steps 0-19
	 */
	private int choose(int x, int y, int z) {
		return (x & y) | ((~x) & z);
	}

	/*
	 * Parity(x,y,z) = x XOR y XOR z, used in steps 20-39 and 60-79
	 */
	private int parity(int x, int y, int z) {
		return x ^ y ^ z;
	}

	/*
	 * Maj(x,y,z) = (x AND y) OR (x AND z) OR (y AND z), used in steps 40-59
	 */
	private int majority(int x, int y, int z) {
		return (x & y) | (x & z) | (y & z);
	}

	protected void processBlock() {
		// Each new word is the XOR of the words 3, 8, 14 and 16 places back, rotated left by one
		// bit.
		for (int i = 16; i < 80; i++) {
			int val = schedule[i - 3] ^ schedule[i - 8] ^ schedule[i - 14]
					^ schedule[i - 16];

			schedule[i] = val << 1 | val >>> 31;
		}

		int a = h0;
		int b = h1;
		int c = h2;
		int d = h3;
		int e = h4;
		int idx = 0;

		// Each pass does five steps with the variable roles shifted by one per step. After five
		// steps every name is back in its original role, so four passes make the twenty steps of a
		// round.
		for (int j = 0; j < 4; j++) {
			int _e = e + (( (a << 5) | (a >>> 27) ) + choose(b, c, d) + schedule[idx++] + 1518500249);
			// Rotating left by 30 equals rotating right by 2.
			b = (b << 30) | (b >>> 2);
			int _d = d + (( (_e << 5) | (_e >>> 27) ) + choose(a, b, c) + schedule[idx++] + 1518500249);
			a = (a << 30) | (a >>> 2);
			int _c = c + (( (_d << 5) | (_d >>> 27) ) + choose(_e, a, b) + schedule[idx++] + 1518500249);
			e = (_e << 30) | (_e >>> 2);
			int _b = b + (( (_c << 5) | (_c >>> 27) ) + choose(_d, e, a) + schedule[idx++] + 1518500249);
			d = (_d << 30) | (_d >>> 2);
			int _a = a + (( (_b << 5) | (_b >>> 27) ) + choose(_c, d, e) + schedule[idx++] + 1518500249);
			c = (_c << 30) | (_c >>> 2);

			a = _a;
			b = _b;

		}

		for (int j = 0; j < 4; j++) {
			int _e = e
					+ (((a << 5) | (a >>> 27)) + parity(b, c, d)
							+ schedule[idx++] + 1859775393);
			b = (b << 30) | (b >>> 2);
			int _d = d
					+ (((_e << 5) | (_e >>> 27)) + parity(a, b, c)
							+ schedule[idx++] + 1859775393);
			a = (a << 30) | (a >>> 2);
			int _c = c
					+ (((_d << 5) | (_d >>> 27)) + parity(_e, a, b)
							+ schedule[idx++] + 1859775393);
			e = (_e << 30) | (_e >>> 2);
			int _b = b
					+ (((_c << 5) | (_c >>> 27)) + parity(_d, e, a)
							+ schedule[idx++] + 1859775393);
			d = (_d << 30) | (_d >>> 2);
			int _a = a
					+ (((_b << 5) | (_b >>> 27)) + parity(_c, d, e)
							+ schedule[idx++] + 1859775393);
			c = (_c << 30) | (_c >>> 2);

			a = _a;
			b = _b;
		}

		for (int j = 0; j < 4; j++) {
			int _e = e
					+ (((a << 5) | (a >>> 27)) + majority(b, c, d)
							+ schedule[idx++] - 1894007588);
			b = (b << 30) | (b >>> 2);
			int _d = d
					+ (((_e << 5) | (_e >>> 27)) + majority(a, b, c)
							+ schedule[idx++] - 1894007588);
			a = (a << 30) | (a >>> 2);
			int _c = c
					+ (((_d << 5) | (_d >>> 27)) + majority(_e, a, b)
							+ schedule[idx++] - 1894007588);
			e = (_e << 30) | (_e >>> 2);
			int _b = b
					+ (((_c << 5) | (_c >>> 27)) + majority(_d, e, a)
							+ schedule[idx++] - 1894007588);
			d = (_d << 30) | (_d >>> 2);
			int _a = a
					+ (((_b << 5) | (_b >>> 27)) + majority(_c, d, e)
							+ schedule[idx++] - 1894007588);
			c = (_c << 30) | (_c >>> 2);

			a = _a;
			b = _b;
		}

		for (int j = 0; j <= 3; j++) {
			int _e = e
					+ (((a << 5) | (a >>> 27)) + parity(b, c, d)
							+ schedule[idx++] - 899497514);
			b = (b << 30) | (b >>> 2);
			int _d = d
					+ (((_e << 5) | (_e >>> 27)) + parity(a, b, c)
							+ schedule[idx++] - 899497514);
			a = (a << 30) | (a >>> 2);
			int _c = c
					+ (((_d << 5) | (_d >>> 27)) + parity(_e, a, b)
							+ schedule[idx++] - 899497514);
			e = (_e << 30) | (_e >>> 2);
			int _b = b
					+ (((_c << 5) | (_c >>> 27)) + parity(_d, e, a)
							+ schedule[idx++] - 899497514);
			d = (_d << 30) | (_d >>> 2);
			int _a = a
					+ (((_b << 5) | (_b >>> 27)) + parity(_c, d, e)
							+ schedule[idx++] - 899497514);
			c = (_c << 30) | (_c >>> 2);

			a = _a;
			b = _b;
		}

		// These additions wrap modulo 2^32 through int overflow.
		h0 += a;
		h1 += b;
		h2 += c;
		h3 += d;
		h4 += e;

		// Only words 0-15 need clearing here, since words 16-79 are recomputed for every block.
		offset = 0;
		for (int i = 0; i < 16; i++) {
			schedule[i] = 0;
		}
	}

    public static String toHex( byte[] arr ) {
        StringBuffer buf = new StringBuffer();
        for( int i=0; i<arr.length; i++ ) {
            // Masking keeps negative bytes positive, and single-digit results get a leading zero:
            // byte -1 gives ff, byte 10 gives 0a.
            String b = Integer.toHexString( 0xFF & arr[i] );
            if ( b.length() == 1 )
                buf.append( '0' );
            buf.append( b );
        }
        return buf.toString();
    }
}
