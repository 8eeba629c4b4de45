/*
 * Encodes and decodes a counted list of typed elements in one growable byte array. appendElement
 * writes each element over the trailing count and rewrites both counts; readElement walks from
 * offset 9 to the requested index; parseFrom loads a checked layout from a packet at offset 21.
 * initBuffer or parseFrom must run first, since every other call reads the buffer.
 */
package xpod.longtooth;

/*
 * buffer layout: [0] marker, [1..4] element count, [5..8] element data length,
 * element data, then the element count again
 */
final class TlvMessage {
	private byte[] buffer;
	
	static void initBuffer(TlvMessage message) {
		// A fresh 64-byte buffer has marker 1 and zero count and data length.
		message.buffer = new byte[64];
		message.buffer[0] = 0x01;
	}
	
	static void clearValue(Datum datum) {
		datum.value = 0;
		datum.payload = null;
	}
	
	private static void ensureCapacity(TlvMessage message, int extra) {
		int datalen = IdCodec.readIntLE(message.buffer, 5);
		// 13 covers the 9 header bytes plus the 4-byte trailing count; appending a 100-byte blob
		// to an empty message needs 0 + 105 + 13 = 118 > 64, so the buffer grows to 169.
		if (datalen + extra + 13 > message.buffer.length) {
			byte[] newBuffer = new byte[datalen + extra + 64];
			IdCodec.safeArrayCopy(newBuffer, 0, message.buffer, 0, message.buffer.length);
			message.buffer = newBuffer;
		}
	}

	static void parseFrom(TlvMessage message, byte[] buffer, int offset, int length) {
		if (buffer[21] != 0x01)
			return;

		// The leading element count must equal the copy stored after the data.
		int count = IdCodec.readIntLE(buffer, 22);

		int datalen = IdCodec.readIntLE(buffer, 26);
		// Any failed check returns with the message buffer unchanged.
		if (datalen < 0 || datalen > length - 13 || datalen > buffer.length - 34)
			return;
		// The trailing count sits at 21 + 9 + datalen; datalen 10 puts it at 40 and the copy below
		// takes 23 bytes.
		if (count != IdCodec.readIntLE(buffer, datalen + 9 + 21))
			return;

		datalen += 13;
		message.buffer = new byte[datalen];
		IdCodec.safeArrayCopy(message.buffer, 0, buffer, 21, datalen);
	}

	static int totalLength(TlvMessage message) {
		// 9 header bytes, the element data, and the 4-byte trailing count.
		return 13 + IdCodec.readIntLE(message.buffer, 5);
	}
	
	static int readElement(TlvMessage message, int index, Datum datum) {
		int offset = 9;
		int count = IdCodec.readIntLE(message.buffer, 1);
		int argc = 0;
		int tlen = 0;
		int vlen = 0;
		
		while(argc < count) {
			if (offset >= message.buffer.length)
				return -1;
			tlen = 1;
			// Tags 1, 2 and 3 carry 4, 8 and 1 value bytes; tags 4 and 5 add a 4-byte length
			// before their bytes.
			if (message.buffer[offset] == 0x01)
				vlen = 4;
			else if (message.buffer[offset] == 0x02)
				vlen = 8;
			else if (message.buffer[offset] == 0x03)
				vlen = 1;
			else if (message.buffer[offset] == 0x04 || message.buffer[offset] == 0x05) {
				tlen += 4;
				if (offset + tlen > message.buffer.length)
					return -1;
				vlen = IdCodec.readIntLE(message.buffer, offset + 1);
			}
			
			if (vlen < 0 || vlen > message.buffer.length - offset - tlen)
				return -1;
			
			// Only the matching field of datum is set; the other keeps whatever it held, which
			// clearValue can reset beforehand.
			if (argc == index) {
				if (message.buffer[offset] == 0x04 || message.buffer[offset] == 0x05) {
					datum.payload = new byte[vlen];
					IdCodec.safeArrayCopy(datum.payload, 0, message.buffer, offset + tlen, vlen);
				}
				else if (message.buffer[offset] == 0x01)
					datum.value = IdCodec.readIntLE(message.buffer, offset + tlen);
				else if (message.buffer[offset] == 0x02)
					datum.value = IdCodec.readLongLE(message.buffer, offset + tlen);
				else if (message.buffer[offset] == 0x03)
					datum.value = message.buffer[offset + tlen];
					
				return 0;
			}
			
			offset += tlen + vlen;
			++argc;
		} //while(argc < count)
		
		return -1;
	}

	static void copyTo(TlvMessage message, byte[] buffer, int offset) {
		int length = totalLength(message);
		IdCodec.safeArrayCopy(buffer, offset, message.buffer, 0, length);
	}

	static int appendElement(TlvMessage message, int flag /* 0x01 | 0x02 | 0x03 | 0x04 | 0x05 */,
			long data, byte[] buffer, int length) {
		int count = IdCodec.readIntLE(message.buffer, 1);
		int tlen = IdCodec.readIntLE(message.buffer, 5);
		int pos = tlen + 9;
		
		if (flag == 0x01) { // (byte)0x01, int32;
			// ensureCapacity may replace the buffer, so it runs before any write; pos stays valid
			// because the copy keeps offsets.
			ensureCapacity(message, 5);
			message.buffer[pos] = (byte) flag;
			IdCodec.writeIntLE((int) data, message.buffer, pos + 1);
			tlen += 5;
		} else if (flag == 0x02) { // (byte)0x02, int64;
			ensureCapacity(message, 9);
			message.buffer[ pos ] = (byte) flag;
			IdCodec.writeLongLE(data, message.buffer, pos + 1);
			tlen += 9;
		} else if (flag == 0x03) { // (byte)0x03, int8;
			ensureCapacity(message, 2);
			message.buffer[ pos ] = (byte) flag;
			message.buffer[pos + 1] = (byte) data;
			tlen += 2;
		} else if (flag == 0x04 || flag == 0x05) { // flag, int32 length, bytes;
			ensureCapacity(message, length + 5);
			message.buffer[pos] = (byte)flag;
			IdCodec.writeIntLE(length, message.buffer, pos + 1);
			IdCodec.safeArrayCopy(message.buffer, pos + 5, buffer, 0, length);
			tlen += length + 5;
		}

		if (tlen <= 0)
			return -1;

		++count;

		IdCodec.writeIntLE(tlen, message.buffer, 5);
		IdCodec.writeIntLE(count, message.buffer, 1);
		// The count is written both at 1 and after the new data; one int32 on an empty message
		// gives data length 5, trailing count at 14 and total length 18.
		IdCodec.writeIntLE(count, message.buffer, tlen + 9);
		
		return 0;
	}
}
