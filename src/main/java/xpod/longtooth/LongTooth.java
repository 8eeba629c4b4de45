package xpod.longtooth;

import android.content.Context;

import java.io.UnsupportedEncodingException;

/**
 * Static entry point that forwards to LongToothCore and LongToothSocket. The private constructor
 * prevents instances.
 */
public class LongTooth {
	private static DeviceInfo appContext;
	
	private LongTooth() { }
	
	/**
	 * set register host address
	 * 
	 * @param host - host name or ip address
	 * @param port - port number
	 */
	public static void setRegisterHost(String host, int port) {
		LongToothSocket.setRegisterServer(host, port);
	}
	
	public static String getId() {
		return LongToothCore.getDevIdString();
	}
	
	/**
	 * add service to system
	 * 
	 * @param service - service name
	 * @param handler - service handler
	 */
	public static void addService(String service, LongToothServiceRequestHandler handler) {
		LongToothCore.registerService(service, handler);
	}
	
	/**
	 * get the handler registered for a service
	 * 
	 * @param service - service name
	 * @return service handler
	 */
	public static LongToothServiceRequestHandler getService(String service) {
		return LongToothCore.getServiceRequestHandler(service);
	}

	/**
	 * start LongTooth
	 * 
	 * @param context - context
	 * @param devId - developer id
	 * @param appId - application id
	 * @param appKey - application key
	 * @param handler - event handler callback function
	 * @return 0 -- success; other failed with error code
	 */
	public synchronized static int start(Context context, int devId, int appId, String appKey, LongToothEventHandler handler) {
		// Each call replaces the stored DeviceInfo. synchronized serialises start calls only, and
		// no other method here takes that lock.
		appContext = new DeviceInfo(context);
		return LongToothCore.start(devId, appId, appKey, appContext, handler);
	}

	/**
	 * Only the socket layer is restarted. The DeviceInfo stored by start stays as it is.
	 */
	public static void reset() {
		LongToothSocket.restart();
	}
	
	/**
	 * send request for service and return data with handler
	 * 
	 * @param ltid - longtooth id
	 * @param service - service name
	 * @param dataType - data type
	 * @param args - data buffer
	 * @param offset - offset in buffer (not used)
	 * @param len - byte length
	 * @param attachment - attachment for response to check result
	 * @param handler - response handler callback function
	 * @return LongToothTunnel object
	 */
	public static LongToothTunnel request(String ltid, String service, int dataType, byte[] args, int offset, int len, 
			LongToothAttachment attachment, LongToothServiceResponseHandler handler) {
		// offset is not passed on, so the data has to begin at args[0] and run for len bytes.
		return LongToothCore.connect(ltid, service, dataType, args, len, attachment, handler);
	}

	/**
	 * send request for service and return data with handler
	 * 
	 * @param ltid - longtooth id
	 * @param service - service name
	 * @param dataType - data type
	 * @param str - string data, sent as UTF-8
	 * @param attachment - attachment for response to check result
	 * @param handler - response handler callback function
	 * @return LongToothTunnel object
	 */
	public static LongToothTunnel request(String ltid, String service, int dataType, String str, 
			LongToothAttachment attachment, LongToothServiceResponseHandler handler) {
		// A null string is sent as a null buffer with length 0.
		byte[] d = null;
		int len = 0;
		if (str != null) {
			try {
				// len counts bytes, not characters. For example, "é" encodes to 2 bytes. The
				// fallback uses the platform default charset.
				d = str.getBytes("utf8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				d = str.getBytes();
			}
			len = d.length;
		}
		return request(ltid, service, dataType, d, 0, len, attachment, handler);
	}

	/**
	 * response data for service request
	 * 
	 * @param ltt - LongToothTunnel object
	 * @param dataType - data type
	 * @param args - data buffer
	 * @param off - offset in buffer (not used)
	 * @param len - byte length
	 * @param attachment - attachment to check request
	 * @return 0 -- success; other failed with error code
	 */
	public static int respond(LongToothTunnel ltt, int dataType, byte[] args, int off, int len,  
			LongToothAttachment attachment) {
		return LongToothCore.send(ltt, dataType, args, len, attachment);
	}

	/**
	 * response data for service request
	 * 
	 * @param ltt - LongToothTunnel object
	 * @param dataType - data type
	 * @param str - string data, sent as UTF-8
	 * @param attachment - attachment to check request
	 * @return 0 -- success; other failed with error code
	 */
	public static int respond(LongToothTunnel ltt, int dataType, String str, 
			LongToothAttachment attachment) {
		// The null and encoding handling matches the string form of request.
		byte[] d = null;
		int len = 0;
		if (str != null) {
			try {
				d = str.getBytes("utf8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				d = str.getBytes();
			}
			len = d.length;
		}
		return respond(ltt, dataType, d, 0, len, attachment);
	}
	
	/**
	 * broadcast data with a keyword
	 * 
	 * @param keyword - broadcast keyword
	 * @param msg - data buffer
	 * @param off - offset in buffer (not used)
	 * @param len - byte length
	 * 
	 * @return 0 -- success; other failed with error code
	 */
	public static int broadcast(String keyword, byte[] msg, int off, int len) {
		// off is not passed on, so the message must begin at msg[0].
		return LongToothCore.sendBroadcast(keyword, msg, len);
	}

	/**
	 * create a tunnel from its serialized form
	 * 
	 * @param ltt_serialization - serialized tunnel string
	 * @return LongToothTunnel object
	 */
	public static LongToothTunnel createLongToothTunnel(String ltt_serialization) {
		// Reverses LongToothTunnel.serialize.
		return LongToothCore.decodeTunnel(ltt_serialization);
	}
	
}
