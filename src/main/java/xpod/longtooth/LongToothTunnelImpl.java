/*
 * Tunnel handle whose reads and writes go through LongToothCore and which serializes its id and
 * port as hex.
 */
package xpod.longtooth;

final class LongToothTunnelImpl implements LongToothTunnel {

	int tunnelId;
	int tunnelPort;

    @Override
	public final int receive(byte[] buf, int off, int length) {
		return LongToothCore.readSession(this, buf, off, length);
	}

    @Override
	public final int send(byte[] buf, int off, int length) {
		return LongToothCore.writeStream(this, buf, off, length);
	}
	
    @Override
	public final String serialize() {
		// Byte 0 stays 0; id at 1, port at 5, little-endian.
		byte[] data = new byte[9];
		IdCodec.writeIntLE(tunnelId, data, 1);
		IdCodec.writeIntLE(tunnelPort, data, 5);
		return IdCodec.toHex(data, 0, data.length);
	}
}
