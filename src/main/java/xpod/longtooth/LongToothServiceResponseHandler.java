package xpod.longtooth;

/**
 * Passed to LongTooth.request, and receives the reply along with that request's attachment.
 */
public interface LongToothServiceResponseHandler {
	/**
	 * handle service response data from other peer
	 * 
	 * @param ltt - LongToothTunnel object
	 * @param ltid - longtooth id of the peer
	 * @param serviceName - service name
	 * @param dataType - data type
	 * @param data - data buffer
	 * @param attachment - attachment given with the request
	 */
	public void handleServiceResponse(LongToothTunnel ltt, String ltid, String serviceName, int dataType, byte[] data, LongToothAttachment attachment);
}
