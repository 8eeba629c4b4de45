/*
 * Runs the whole path once against a RegisterServer on a free loopback port: the peer registers,
 * adds an echo service, calls it, prints the reply, and then the server is closed.
 */
package xpod.longtooth;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.RegisterServer;

/**
 * The library's example, run in its Android host (Robolectric), outside the default test set:
 * mvn -B test -Dtest=LongToothExample [-Dmessage=...]
 * It starts the register server's stand-in on loopback, registers a peer with it, and calls that
 * peer's own "echo" service.
 */
@RunWith(RobolectricTestRunner.class)
public class LongToothExample {
	@Test
	public void echo() throws Exception {
		RegisterServer server = new RegisterServer(0);
		new Thread(server).start();
		// Port 0 lets the server pick a free port, and the peer must be pointed at it before
		// start.
		LongTooth.setRegisterHost("127.0.0.1", server.port());
		LongTooth.start(TestPeer.loopbackApp(), 1, 2, "app key", TestPeer.handler);
		assertNotNull(TestPeer.await(LongToothEvent.EVENT_LONGTOOTH_ACTIVATED, 10000));
		System.out.println("started as " + LongTooth.getId());

		LongTooth.addService("echo", new LongToothServiceRequestHandler() {
			@Override
			public void handleServiceRequest(LongToothTunnel ltt, String ltid, String serviceName, int dataType, byte[] data) {
				// Sends the request bytes back unchanged through the offset-and-length overload.
				LongTooth.respond(ltt, LongToothTunnel.LT_ARGUMENTS, data, 0, data.length, null);
			}
		});
		TestPeer.Reply reply = new TestPeer.Reply();
		LongTooth.request(LongTooth.getId(), "echo", LongToothTunnel.LT_ARGUMENTS, System.getProperty("message", "hello, peer"), null, reply);
		System.out.println("echo replied: " + reply.take()[2]);
		server.close();
	}
}
