/*
 * Checks registration and relaying when the peer has no UDP socket, so every request passes
 * through RegisterServer. The static fields make the setup run once per JVM: held keeps the
 * blocked ports open for the whole run, and a non-null server marks the peer as already
 * registered.
 */
package xpod.longtooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.RegisterServer;

/**
 * Registering, and requests relayed by the register server's stand-in. This JVM holds every UDP
 * port from 30500 to 30599, so the peer's own UDP socket can't open and no LAN link is found.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
	static final List<DatagramSocket> held = new ArrayList<DatagramSocket>();
	static RegisterServer server;

	/** Starts the peer with nothing listening (INVALID), then the server (ACTIVATED). */
	@Before
	public void startRegistered() throws Exception {
		if (server != null)
			return;
		for (int port = 30500; port < 30600; port++)
			held.add(new DatagramSocket(port));
		// Opening and closing a ServerSocket on port 0 gives a port with nothing listening yet, so
		// the peer's first register attempt fails.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();

		TestPeer.start(port);
		assertNotNull(TestPeer.await(LongToothEvent.EVENT_LONGTOOTH_INVALID, 5000));
		// A wait of 0 only scans events already kept, so this checks that no activation came
		// before the server exists.
		assertNull(TestPeer.await(LongToothEvent.EVENT_LONGTOOTH_ACTIVATED, 0));
		server = new RegisterServer(port);
		new Thread(server).start();
		assertNotNull(TestPeer.await(LongToothEvent.EVENT_LONGTOOTH_ACTIVATED, 10000));
		// instid is the machine id's hash, the same value StartTest splits into the id's last
		// three fields.
		assertEquals(TestPeer.MACHINE_ID.hashCode(), LongToothCore.getLocalAddr().instid);
		assertNull(LongToothSocket.udpHolder.socket);
	}

	@Test
	public void resetRegistersAgain() throws Exception {
		String id = LongTooth.getId();
		LongTooth.reset();
		assertNotNull(TestPeer.await(LongToothEvent.EVENT_LONGTOOTH_ACTIVATED, 10000));
		assertEquals(id, LongTooth.getId());
	}

	@Test
	public void requestIsRelayedByTheServer() throws Exception {
		LongTooth.addService("echo", new LongToothServiceRequestHandler() {
			@Override
			public void handleServiceRequest(LongToothTunnel ltt, String ltid, String serviceName, int dataType, byte[] data) {
				LongTooth.respond(ltt, LongToothTunnel.LT_ARGUMENTS, "re:" + new String(data), null);
			}
		});
		LongToothAttachment mine = new ChecksumAttachment();
		TestPeer.Reply reply = new TestPeer.Reply();
		LongTooth.request(LongTooth.getId(), "echo", LongToothTunnel.LT_ARGUMENTS, "relayed", mine, reply);
		Object[] r = reply.take();
		assertEquals("re:relayed", r[2]);
		assertSame(mine, r[3]);

		LongTooth.request(LongTooth.getId(), "nothing", 0, "x", mine, reply);
		assertSame(mine, TestPeer.await(LongToothEvent.EVENT_SERVICE_NOT_EXIST, 20000)[3]);
		// Through the server, the unreachable event carries the caller's attachment at index 3.
		LongTooth.request("1.2.3.4.5", "echo", 0, "x", mine, reply);
		assertSame(mine, TestPeer.await(LongToothEvent.EVENT_LONGTOOTH_UNREACHABLE, 20000)[3]);
	}
}
