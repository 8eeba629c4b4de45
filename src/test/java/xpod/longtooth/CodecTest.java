package xpod.longtooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The ids and the TLV bodies that every job's packets rest on. */
public class CodecTest {
	@Test
	public void dottedIdsRoundTripWithinTheirRanges() {
		PeerKey key = IdCodec.parseDottedId("7.9.2452.982.802");
		assertEquals((2452 << 20) | (982 << 10) | 802, key.sequence);
		assertEquals("7.9.2452.982.802", IdCodec.formatDottedId(key));
		assertEquals(key.mode, IdCodec.readDottedId(keyBytes(key), 0).mode);
		assertNull(IdCodec.parseDottedId("7.9.2452.982"));
		assertNull(IdCodec.parseDottedId("7.9.4096.982.802"));
		assertNull(IdCodec.parseDottedId("7.9.2452.1024.802"));
		assertNull(IdCodec.parseDottedId("7.9.2452.982.0"));
	}

	static byte[] keyBytes(PeerKey key) {
		byte[] b = new byte[12];
		IdCodec.writePeerKey(key, b, 0);
		return b;
	}

	@Test
	public void tlvBodyIsReadBackAndABrokenOneIsRefused() {
		TlvMessage msg = new TlvMessage();
		TlvMessage.initBuffer(msg);
		TlvMessage.appendElement(msg, 1, -5, null, 0);
		TlvMessage.appendElement(msg, 2, 1L << 40, null, 0);
		TlvMessage.appendElement(msg, 5, 0, new byte[100], 100);
		byte[] packet = new byte[21 + TlvMessage.totalLength(msg)];
		TlvMessage.copyTo(msg, packet, 21);

		TlvMessage read = new TlvMessage();
		TlvMessage.initBuffer(read);
		TlvMessage.parseFrom(read, packet, 21, packet.length - 21);
		Datum d = new Datum();
		assertEquals(0, TlvMessage.readElement(read, 0, d));
		assertEquals(-5, d.value);
		assertEquals(0, TlvMessage.readElement(read, 1, d));
		assertEquals(1L << 40, d.value);
		assertEquals(0, TlvMessage.readElement(read, 2, d));
		assertEquals(100, d.payload.length);
		assertEquals(-1, TlvMessage.readElement(read, 3, d));

		packet[packet.length - 4]++; // the trailing count no longer matches
		TlvMessage broken = new TlvMessage();
		TlvMessage.initBuffer(broken);
		TlvMessage.parseFrom(broken, packet, 21, packet.length - 21);
		assertEquals(-1, TlvMessage.readElement(broken, 0, d));
	}
}
