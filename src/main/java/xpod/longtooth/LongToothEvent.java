/*
 * Event id constants; each packs a group in the bits from 16 up (2 for LongTooth events, 4 for
 * service events) and a code in the low 16 bits, so EVENT_LONGTOOTH_STARTED is 0x20001.
 */
package xpod.longtooth;

public class LongToothEvent {
	public static final int EVENT_LONGTOOTH_STARTED     = 2 << 16 | 0x0001;
	public static final int EVENT_LONGTOOTH_ACTIVATED   = 2 << 16 | 0x0002;
	/**
	 * The remaining LongTooth codes set bit 0x8000 in the low half.
	 */
	public static final int EVENT_LONGTOOTH_INVALID     = 2 << 16 | 0x8001;
	public static final int EVENT_LONGTOOTH_TIMEOUT     = 2 << 16 | 0x8002;
	public static final int EVENT_LONGTOOTH_UNREACHABLE = 2 << 16 | 0x8003;
	public static final int EVENT_LONGTOOTH_OFFLINE     = 2 << 16 | 0x8004;
	public static final int EVENT_LONGTOOTH_BROADCAST   = 2 << 16 | 0x8005;
	public static final int EVENT_SERVICE_NOT_EXIST     = 4 << 16 | 0x0001;
	public static final int EVENT_SERVICE_INVALID       = 4 << 16 | 0x0002;
	public static final int EVENT_SERVICE_EXCEPTION     = 4 << 16 | 0x0003;
	public static final int EVENT_SERVICE_TIMEOUT       = 4 << 16 | 0x0004;
}
