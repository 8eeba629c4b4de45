/*
 * Exercises the codecs on their own: dotted ids packed into a PeerKey and back, TLV bodies written
 * and parsed at an offset inside a packet, helpers that start at an offset in a larger buffer, and
 * the TCP receive loop rebuilding length-prefixed frames. The frame test sets LongToothSocket's
 * static connection socket before starting ReceiveRoutine, then reads the rebuilt frames from
 * receiveQueue.
 */
package xpod.longtooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The ids, the TLV bodies and the TCP frames that every packet rests on. */
public class CodecTest {
	@Test
	public void dottedIdsRoundTripWithinTheirRanges() {
		PeerKey key = IdCodec.parseDottedId("7.9.2452.982.802");
		// The last three fields pack into instid as 12, 10 and 10 bits. Because 2452 is at least
		// 2048, its top bit lands on bit 31, so instid is negative here.
		assertEquals((2452 << 20) | (982 << 10) | 802, key.instid);
		assertEquals("7.9.2452.982.802", IdCodec.formatDottedId(key));
		assertEquals(key.index, IdCodec.readPeerKey(keyBytes(key), 0).index);
		// Each of these is refused with null: four fields instead of five, 4096 in the 12-bit
		// field, 1024 in a 10-bit field, and a zero last field.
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
		// Types 1, 2 and 5 carry an int, a long and a length-prefixed byte array; 1L << 40 only
		// fits the long.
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
		// A body whose trailing count disagrees is refused as a whole, so even element 0, which
		// lies before the damaged bytes, reads as -1.
		assertEquals(-1, TlvMessage.readElement(broken, 0, d));
	}

	@Test
	public void positionsInABufferAreKept() {
		byte[] b = { 9, 1, 2, 3 };
		assertEquals(IdCodec.hashBytes(new byte[] { 1, 2, 3 }, 0, 3), IdCodec.hashBytes(b, 1, 3));
		assertEquals("0102", IdCodec.toHex(b, 1, 2));
		byte[] digest = new byte[20];
		// The 16 digest bytes fill positions 4..19, and byte 0 stays 0, so nothing is written
		// before the given offset.
		IdCodec.md5Digest(new byte[0], digest, 4); // d41d8cd98f00b204e9800998ecf8427e
		assertEquals(0, digest[0]);
		assertEquals((byte) 0xd4, digest[4]);
		assertEquals((byte) 0x7e, digest[19]);
		new DirectSender().send(null, 0, b, 1, 3, new InetSocketAddress(1));
		assertEquals(1, LongToothSocket.udpSendQueue.poll().offset);
	}

	@Test
	public void framesSplitAcrossReadsAreAllQueued() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		LongToothSocket.connection.socket = new Socket("127.0.0.1", server.getLocalPort());
		OutputStream out = server.accept().getOutputStream();
		new Thread(new LongToothSocket.ReceiveRoutine()).start();
		// Each of the nine 1402-byte frames starts with a 2-byte little-endian length of 1400 that
		// excludes the prefix; writeIntLE writes four bytes, so the two after the prefix are zero.
		byte[] frames = new byte[1402 * 9];
		for (int i = 0; i < 9; i++)
			IdCodec.writeIntLE(1400, frames, 1402 * i);
		// the first read ends 12 bytes short of a frame, and the next one fills the read buffer
		out.write(frames, 0, 1390);
		out.flush();
		// The pause makes the routine see the first 1390 bytes on their own, so the unfinished
		// frame must be carried over into the next read.
		Thread.sleep(500);
		out.write(frames, 1390, frames.length - 1390);
		out.flush();
		for (int i = 0; i < 9; i++)
			assertNotNull(LongToothSocket.receiveQueue.poll(5, TimeUnit.SECONDS));
		server.close();
	}
}
