/*
 * Covers start's argument checks and its single start, how the id follows from the machine id,
 * which source DeviceInfo takes that id from, and adding, replacing and removing services by name.
 */
package xpod.longtooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starting a peer, its machine id, and its services. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startChecksItsArgumentsThenStartsOnce() {
		Application app = TestPeer.loopbackApp();
		LongToothEventHandler handler = TestPeer.handler;
		LongTooth.setRegisterHost("127.0.0.1", 1);
		// broadcast is refused before the peer has started.
		assertEquals(-1, LongTooth.broadcast("news", new byte[1], 0, 1));
		// start returns -1 for a null handler, a zero first or second field, and a null key.
		assertEquals(-1, LongTooth.start(app, 7, 9, "key", null));
		assertEquals(-1, LongTooth.start(app, 0, 9, "key", handler));
		assertEquals(-1, LongTooth.start(app, 7, 0, "key", handler));
		assertEquals(-1, LongTooth.start(app, 7, 9, null, handler));

		assertEquals(0, LongTooth.start(app, 7, 9, "key", handler));
		assertNotNull(TestPeer.await(LongToothEvent.EVENT_LONGTOOTH_STARTED, 5000));
		int h = TestPeer.MACHINE_ID.hashCode();
		// The id is 7.9 followed by the hash's bits 20..31, 10..19 and 0..9, taken as 12, 10 and
		// 10 bits.
		assertEquals("7.9." + ((h >> 20) & 0xFFF) + "." + ((h >> 10) & 1023) + "." + (h & 1023), LongTooth.getId());
		// A second start after a successful one returns -1.
		assertEquals(-1, LongTooth.start(app, 7, 9, "key", handler));
	}

	@Test
	public void machineIdIsStoredElseDeviceIdElseWifiMac() {
		Context context = RuntimeEnvironment.getApplication();
		DeviceInfo device = new DeviceInfo(context);
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi.getConnectionInfo()).setMacAddress("02:00:00:aa:bb:cc");
		assertEquals("02:00:00:aa:bb:cc", device.getMachineId());

		// Clearing lt_machine_id drops whatever the first call kept, so the device id is read
		// fresh.
		context.getSharedPreferences("lt_machine_id", Context.MODE_PRIVATE).edit().clear().commit();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		assertEquals("356938035643809", device.getMachineId());
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("111111111111111");
		// Once the device id has been kept, a changed device id is ignored.
		assertEquals("356938035643809", device.getMachineId());
	}

	@Test
	public void servicesAreAddedReplacedAndRemoved() {
		LongToothServiceRequestHandler first = new LongToothServiceRequestHandler() {
			@Override
			public void handleServiceRequest(LongToothTunnel ltt, String ltid, String serviceName, int dataType, byte[] data) { }
		};
		LongToothServiceRequestHandler second = new LongToothServiceRequestHandler() {
			@Override
			public void handleServiceRequest(LongToothTunnel ltt, String ltid, String serviceName, int dataType, byte[] data) { }
		};
		assertNull(LongTooth.getService("svc"));
		LongTooth.addService("svc", first);
		assertSame(first, LongTooth.getService("svc"));
		LongTooth.addService("svc", second);
		assertSame(second, LongTooth.getService("svc"));
		// Adding null under a name removes that service.
		LongTooth.addService("svc", null);
		assertNull(LongTooth.getService("svc"));
	}
}
