/*
 * Runs the peer against itself over loopback: requests to its own services, stream and datagram
 * tunnels carrying counted bytes, a tunnel answered later through its serialized form, and
 * broadcasts caught by a plain UDP socket. TestPeer.start only starts the peer on its first call,
 * so services added by earlier tests stay in place. Results arrive on other threads and are taken
 * from TestPeer.Reply, blocking queues or TestPeer.await, each with a timeout.
 */
package xpod.longtooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Requests, tunnels and broadcasts over the LAN: the peer finds its own UDP socket on
 * 127.255.255.255 and calls its own services. No register server listens on 127.0.0.1:1.
 */
@RunWith(RobolectricTestRunner.class)
public class LanTunnelTest {
	@Before
	public void start() throws InterruptedException {
		TestPeer.start(1);
	}

	@Test
	public void requestReachesTheServiceAndTheResponseComesBack() throws Exception {
		final BlockingQueue<String> asked = new LinkedBlockingQueue<String>();
		LongTooth.addService("echo", new LongToothServiceRequestHandler() {
			@Override
			public void handleServiceRequest(LongToothTunnel ltt, String ltid, String serviceName, int dataType, byte[] data) {
				asked.add(ltid + " " + dataType + " " + new String(data));
				LongTooth.respond(ltt, LongToothTunnel.LT_ARGUMENTS, "re:" + new String(data), null);
			}
		});
		LongToothAttachment mine = new ChecksumAttachment();
		TestPeer.Reply reply = new TestPeer.Reply();

		LongToothTunnelImpl tunnel = (LongToothTunnelImpl) LongTooth.request(LongTooth.getId(), "echo", LongToothTunnel.LT_ARGUMENTS, "hello", mine, reply);
		assertNotNull(tunnel);
		// The service sees the requester's own id, dataType 0 for LT_ARGUMENTS and the data as
		// sent; the response then comes back with the caller's attachment as the same object.
		assertEquals(LongTooth.getId() + " 0 hello", asked.poll(20, TimeUnit.SECONDS));
		Object[] r = reply.take();
		assertEquals(LongTooth.getId(), r[0]);
		assertEquals("re:hello", r[2]);
		assertSame(mine, r[3]);
		// both ends let go of the finished request a second later
		Thread.sleep(2000);
		// Two seconds leaves a margin over that second, and lookups by the tunnel's port and by
		// its id must both be empty.
		assertNull(LongToothCore.getStream(tunnel.tunnelPort));
		assertNull(LongToothCore.getStream(tunnel.tunnelId));
	}

	@Test
	public void wrongRequestsGiveNoTunnelOrAnEvent() throws Exception {
		TestPeer.Reply reply = new TestPeer.Reply();
		// Each of these gives no tunnel: a null service name, a null response handler, an id whose
		// first field is 0, and an id with only four fields.
		assertNull(LongTooth.request(LongTooth.getId(), null, 0, "x", null, reply));
		assertNull(LongTooth.request(LongTooth.getId(), "echo", 0, "x", null, null));
		assertNull(LongTooth.request("0.2.3.4.5", "echo", 0, "x", null, reply));
		assertNull(LongTooth.request("1.2.3.4", "echo", 0, "x", null, reply));

		LongToothAttachment mine = new ChecksumAttachment();
		LongTooth.request(LongTooth.getId(), "nothing", 0, "x", mine, reply);
		// An unknown service on a reachable peer ends in EVENT_SERVICE_NOT_EXIST, with the
		// caller's attachment at index 3.
		assertSame(mine, TestPeer.await(LongToothEvent.EVENT_SERVICE_NOT_EXIST, 20000)[3]);

		LongTooth.request("1.2.3.4.5", "echo", 0, "x", null, reply);
		// A well-formed id that no peer answers ends in EVENT_LONGTOOTH_UNREACHABLE, with that id
		// at index 1, and the response handler never runs.
		assertEquals("1.2.3.4.5", TestPeer.await(LongToothEvent.EVENT_LONGTOOTH_UNREACHABLE, 20000)[1]);
		assertTrue(reply.got.isEmpty());
	}

	/** A service that reads its tunnel to the end and answers with the count, or where order broke. */
	static void addCounter(String name, final int most) {
		LongTooth.addService(name, new LongToothServiceRequestHandler() {
			@Override
			public void handleServiceRequest(LongToothTunnel ltt, String ltid, String serviceName, int dataType, byte[] data) {
				byte[] buf = new byte[4000];
				int total = 0;
				int n;
				while ((n = ltt.receive(buf, 0, buf.length)) != -1) {
					for (int i = 0; i < n; i++) {
						// The sender writes byte i as (byte) i, so every byte must match its
						// position in the whole stream; a single read longer than most also counts
						// as broken, which lets the datagram test require reads of at most 1376
						// bytes.
						if (buf[i] != (byte) (total + i) || n > most) {
							LongTooth.respond(ltt, 0, "broken at " + (total + i), null);
							return;
						}
					}
					total += n;
				}
				// Reached only once receive returns -1, so the answer is the dataType and the
				// total, such as LT_STREAM followed by :30000.
				LongTooth.respond(ltt, 0, dataType + ":" + total, null);
			}
		});
	}

	static String sendThrough(String service, int dataType, int length) throws Exception {
		TestPeer.Reply reply = new TestPeer.Reply();
		LongToothTunnel tunnel = LongTooth.request(LongTooth.getId(), service, dataType, "", null, reply);
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++)
			data[i] = (byte) i;
		long end = System.currentTimeMillis() + 20000;
		// send may take only part of the data, or none while the tunnel is full. The loop moves
		// off by what was taken, sleeps 10 ms on a 0, and stops after 20 seconds.
		for (int off = 0; off < length && System.currentTimeMillis() < end;) {
			int n = tunnel.send(data, off, length - off);
			assertTrue(n >= 0);
			off += n;
			if (n == 0)
				Thread.sleep(10);
		}
		// The call with null data and length -1 returns -1 and ends the stream, which is what lets
		// the counter's receive reach -1 and answer.
		assertEquals(-1, tunnel.send(null, 0, -1));
		return (String) reply.take()[2];
	}

	@Test
	public void streamTunnelCarriesEveryByteInOrder() throws Exception {
		addCounter("stream", Integer.MAX_VALUE);
		assertEquals(LongToothTunnel.LT_STREAM + ":30000", sendThrough("stream", LongToothTunnel.LT_STREAM, 30000));
	}

	@Test
	public void datagramTunnelCarriesChunksInOrder() throws Exception {
		addCounter("datagram", 1376);
		assertEquals(LongToothTunnel.LT_DATAGRAM + ":20000", sendThrough("datagram", LongToothTunnel.LT_DATAGRAM, 20000));
	}

	@Test
	public void keptTunnelRespondsLater() throws Exception {
		final BlockingQueue<LongToothTunnel> kept = new LinkedBlockingQueue<LongToothTunnel>();
		LongTooth.addService("later", new LongToothServiceRequestHandler() {
			@Override
			public void handleServiceRequest(LongToothTunnel ltt, String ltid, String serviceName, int dataType, byte[] data) {
				kept.add(ltt);
			}
		});
		TestPeer.Reply reply = new TestPeer.Reply();
		LongTooth.request(LongTooth.getId(), "later", 0, "x", null, reply);
		LongToothTunnelImpl tunnel = (LongToothTunnelImpl) kept.poll(20, TimeUnit.SECONDS);

		// The handler kept the tunnel without responding. serialize and createLongToothTunnel
		// rebuild it with the same id and port, and a response through the rebuilt tunnel returns
		// 0 and still reaches the requester.
		LongToothTunnelImpl back = (LongToothTunnelImpl) LongTooth.createLongToothTunnel(tunnel.serialize());
		assertEquals(tunnel.tunnelId, back.tunnelId);
		assertEquals(tunnel.tunnelPort, back.tunnelPort);
		assertEquals(0, LongTooth.respond(back, 0, "later", null));
		assertEquals("later", reply.take()[2]);
	}

	@Test
	public void broadcastReachesOtherPeersOnce() throws Exception {
		DatagramSocket catcher = null;
		// The peer's own UDP socket takes a port in 30500..30599 (RelayTest blocks it by holding
		// them all), and the catcher takes the highest free port in that range.
		for (int port = 30599; catcher == null; port--) {
			try {
				catcher = new DatagramSocket(port);
			} catch (Exception e) {
				// taken
			}
		}
		catcher.setSoTimeout(5000);
		byte[] msg = "hello all".getBytes();

		assertEquals(0, LongTooth.broadcast("news", msg, 0, msg.length));
		// A second broadcast straight after the first is refused.
		assertEquals(-1, LongTooth.broadcast("news", msg, 0, msg.length));
		DatagramPacket p = new DatagramPacket(new byte[1472], 1472);
		catcher.receive(p);
		byte[] sent = Arrays.copyOf(p.getData(), p.getLength());
		// Bytes 18 and 19 hold type 9 and command 4, bytes 21..32 hold the sender's key, and the
		// message starts at byte 33.
		assertEquals(9, sent[18]);
		assertEquals(4, sent[19]);
		assertArrayEquals(msg, Arrays.copyOfRange(sent, 33, sent.length));
		// its own broadcast is no event for the peer
		assertNull(TestPeer.await(LongToothEvent.EVENT_LONGTOOTH_BROADCAST, 1100));
		assertEquals(-1, LongTooth.broadcast("", msg, 0, msg.length));
		assertEquals(-1, LongTooth.broadcast("news", new byte[1025], 0, 1025));

		// the same packet from another peer
		IdCodec.writeIntLE(IdCodec.readIntLE(sent, 21) + 1, sent, 21);
		int peerPort = LongToothSocket.udpHolder.socket.getLocalPort();
		// The int at byte 21 was raised by 1, turning the first id field from 1 into 2, so the
		// packet now seems to come from 2.2 with the same last three fields and is no longer the
		// peer's own.
		catcher.send(new DatagramPacket(sent, sent.length, InetAddress.getByName("127.0.0.1"), peerPort));
		Object[] e = TestPeer.await(LongToothEvent.EVENT_LONGTOOTH_BROADCAST, 5000);
		assertEquals("2.2." + LongTooth.getId().substring(4), e[1]);
		assertArrayEquals(msg, (byte[]) e[2]);
		LongToothAttachment attachment = (LongToothAttachment) e[3];
		// The broadcast's attachment answers only its own name: news gives news back, and any
		// other name gives null.
		assertEquals("news", attachment.handleAttachment("news"));
		assertNull(attachment.handleAttachment("olds"));
		catcher.close();
	}
}
