package xpod.longtooth;

/**
 * Callback passed to LongTooth.start, which receives the LongToothEvent ids.
 */
public interface LongToothEventHandler {
	/**
	 * event handler to receive event and it related data
	 * 
	 * @param eventId - event identity
	 * @param ltid - LongToothId; can be null if it has no ltid context
	 * @param serviceName - service name; can be null if it has no service name context
	 * @param data - data buffer; can be null if it has no data context
	 * @param attachment - context attachment; can be null if it has no attachment context
	 */
	public void handleEvent(int eventId, String ltid, String serviceName, byte[] data, LongToothAttachment attachment);
}
