/*
 * Holds what the peer tests share: one started peer per JVM, a loopback Wi-Fi setup with a fixed
 * machine id, and an event list that the handler appends to and await takes from. The handler and
 * await both synchronize on events, and the handler's notifyAll wakes waiting callers to scan
 * again; Reply turns each service response into a queue entry.
 */
package xpod.longtooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts this JVM's one peer the way an app does, on loopback only, and keeps the events that its
 * handler gets.
 */
final class TestPeer {
	static final String MACHINE_ID = "test-machine-0001";

	/** Each event as {eventId, ltid, data, attachment}. */
	static final List<Object[]> events = new ArrayList<Object[]>();

	static final LongToothEventHandler handler = new LongToothEventHandler() {
		@Override
		public void handleEvent(int eventId, String ltid, String serviceName, byte[] data, LongToothAttachment attachment) {
			synchronized (events) {
				events.add(new Object[] { eventId, ltid, data, attachment });
				events.notifyAll();
			}
		}
	};

	/** Points Wi-Fi at 127.0.0.1/8, so that probes and broadcasts go to 127.255.255.255. */
	static Application loopbackApp() {
		Application app = RuntimeEnvironment.getApplication();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0x000000FF;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// A fixed stored machine id keeps the peer's instid the same on every run.
		app.getSharedPreferences("lt_machine_id", Context.MODE_PRIVATE).edit().putString("id", MACHINE_ID).commit();
		return app;
	}

	static boolean started;

	/** Starts the peer once per JVM, with its register host at 127.0.0.1:registerPort. */
	static void start(int registerPort) throws InterruptedException {
		if (!started) {
			Application app = loopbackApp();
			LongTooth.setRegisterHost("127.0.0.1", registerPort);
			assertEquals(0, LongTooth.start(app, 1, 2, "key", handler));
			// The flag is set before waiting for STARTED, so a start whose event never comes is
			// not tried again.
			started = true;
			await(LongToothEvent.EVENT_LONGTOOTH_STARTED, 5000);
			// UdpReceiveRoutine looks for its socket once a second, and a LAN peer that answers no
			// probe for about a second is not found: the first request waits for that first look.
			Thread.sleep(1500);
		}
	}

	/** Takes the first event with this id, waiting up to ms for it; null when none came. */
	static Object[] await(int eventId, long ms) {
		long end = System.currentTimeMillis() + ms;
		synchronized (events) {
			while (true) {
				for (Object[] e : events) {
					// Only the first matching event is removed, so each event is taken once and
					// events with other ids stay for later calls.
					if ((Integer) e[0] == eventId) {
						events.remove(e);
						return e;
					}
				}
				long left = end - System.currentTimeMillis();
				// With ms of 0, the list is scanned once and null is returned straight away.
				if (left <= 0)
					return null;
				try {
					events.wait(left);
				} catch (InterruptedException ex) {
					return null;
				}
			}
		}
	}

	/** Keeps each response as {ltid, dataType, data as a string, attachment}. */
	static final class Reply implements LongToothServiceResponseHandler {
		final BlockingQueue<Object[]> got = new LinkedBlockingQueue<Object[]>();

		@Override
		public void handleServiceResponse(LongToothTunnel ltt, String ltid, String serviceName, int dataType, byte[] data, LongToothAttachment attachment) {
			// Null data becomes null at index 2, not an empty string.
			got.add(new Object[] { ltid, dataType, data == null ? null : new String(data), attachment });
		}

		Object[] take() throws InterruptedException {
			// Returns null when no response comes within 20 seconds.
			return got.poll(20, TimeUnit.SECONDS);
		}
	}
}
