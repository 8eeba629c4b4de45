package xpod.longtooth;

/**
 * Registered per service name with LongTooth.addService. The reply goes through LongTooth.respond
 * with the given tunnel.
 */
public interface LongToothServiceRequestHandler {
	/**
	 * handle service request from other peer
	 * 
	 * @param ltt - LongToothTunnel object
	 * @param ltid - longtooth id of the peer
	 * @param serviceName - service name
	 * @param dataType - data type
	 * @param data - data buffer
	 */
	public void handleServiceRequest(LongToothTunnel ltt, String ltid, String serviceName, int dataType, byte[] data);
}
