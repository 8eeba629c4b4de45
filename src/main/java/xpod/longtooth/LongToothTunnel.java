package xpod.longtooth;

/**
 * Peer connection handed to service handlers and returned by LongTooth.request.
 */
public interface LongToothTunnel {
	public static final int LT_ARGUMENTS 	= 0;
	public static final int LT_STREAM	 	= 1;
	public static final int LT_DATAGRAM 	= 2;
	
	/**
	 * sending data by LongToothTunnel
	 * 
	 * @param data - send data buffer
	 * @param offset - offset in buffer
	 * @param length - send byte length
	 * @return result code
	 */
	public int send(byte[] data, int offset, int length);
	
	/**
	 * receive data by LongToothTunnel
	 * 
	 * @param buffer - receive buffer
	 * @param offset - offset in buffer
	 * @param length - receive buffer length
	 * @return byte length of receiving data
	 */
	public int receive(byte[] buffer, int offset, int length);

	/**
	 * serialize current connection as a string, which can be turned back into
	 * a tunnel with LongTooth.createLongToothTunnel
	 * 
	 * @return current tunnel serialized string 
	 */
	public String serialize();
}
