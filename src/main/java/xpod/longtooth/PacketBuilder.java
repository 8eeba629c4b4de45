/*
 * Lays out each outgoing packet type as a byte array and passes it to sender.send. Every builder
 * first calls buildHeader for the common prefix, then writes its own fields at fixed offsets and
 * copies in the data.
 */
package xpod.longtooth;

import java.net.SocketAddress;

class PacketBuilder {
	int hi;
	int lo;

	/**
	 * Allocates the whole packet at len bytes: offset 0 holds len - 2, the two compact references
	 * start at 2 and 8, serial at 14, type at 18, flags at 19, and encrypt at 20 only when there
	 * is room past the 20-byte prefix.
	 */
	static byte[] buildHeader(int len, PacketBuilder source, PacketBuilder destin, int serial, byte type, byte flags, byte encrypt) {
		byte[] bytes = new byte[len];

		IdCodec.writeIntLE(len - 2, bytes, 0);
		IdCodec.writeCompactRef(source, bytes, 2);
		IdCodec.writeCompactRef(destin, bytes, 8);
		IdCodec.writeIntLE(serial, bytes, 14);
		bytes[18] = type;
		bytes[19] = flags;
		if (len > 20)
			bytes[20] = encrypt;

		return bytes;
	}

	static void sendServiceRequest(PacketSender owner, PacketSender sender, PeerKey sk, PacketBuilder source, 
			PeerKey dk, PacketBuilder destin, int rid, String service, byte[] buffer, int windowSize, int dataType, SocketAddress addr) {
		byte[] bytesServiceName = service.getBytes();
		int svln = bytesServiceName.length;
		// Fixed fields end at 55 and the name follows, so elen is where the 4-byte total-length
		// field goes; for service "echo" elen is 59.
		int elen = 55 + svln;
		// packets are limited to 1400 bytes
		int space = 1400 - elen;
		int datalen = (buffer == null) ? 0 : buffer.length;
		// The data is cut to the space left; with elen 59 a 100-byte buffer keeps all 100 bytes
		// and the packet is 59 + 4 + 100 = 163 bytes.
		int vlen = space < datalen ? space : datalen;

		byte[] bytes = buildHeader(elen + 4 + vlen, source, destin, rid, (byte) 0x04, (byte) 0x01, (byte) 0x01);
		IdCodec.writePeerKey(sk, bytes, 21);
		IdCodec.writePeerKey(dk, bytes, 33);
		IdCodec.writeIntLE(-rid, bytes, 45);
		IdCodec.writeIntLE(0, bytes, 49);
		// A stream stores its window size, a datagram 0xFF, and arguments 0.
		if (dataType == LongToothTunnel.LT_STREAM)
			bytes[53] = (byte) windowSize;
		else if (dataType == LongToothTunnel.LT_DATAGRAM)
			bytes[53] = -1;
		else
			bytes[53] = 0;
		bytes[54] = (byte) svln;
		IdCodec.safeArrayCopy(bytes, 55, bytesServiceName, 0, svln);
		// The full buffer length is written even when the copy below is truncated.
		IdCodec.writeIntLE(datalen, bytes, elen);
		if (vlen > 0)
			IdCodec.safeArrayCopy(bytes, elen + 4, buffer, 0, vlen);

		sender.send(null, 0, bytes, 0, bytes.length, addr);
	}

	static void sendPayload(PacketSender owner, PacketSender sender, PacketBuilder source, PacketBuilder destin, 
			int serial, byte[] data, int offset, int length, SocketAddress addr) {
		// Data starts at 20, so the copy overwrites the encrypt byte buildHeader set.
		byte[] bytes = buildHeader(length + 20, source, destin, serial, (byte) 0x0A, (byte) 0x01, (byte) 0x00);
		IdCodec.safeArrayCopy(bytes, 20, data, offset, length);
		sender.send(null, 3, bytes, 0, bytes.length, addr);
	}

	static void sendStreamData(PacketSender owner, PacketSender sender, PacketBuilder source, PacketBuilder destin, 
			int serial, int hash, byte[] data, int length, SocketAddress addr) {
		byte[] bytes = buildHeader(length + 23, source, destin, serial, (byte) 0x07, (byte) 0x00, (byte) 0x00);
		// The hash starts at 19, overwriting the flags and encrypt bytes.
		IdCodec.writeIntLE(hash, bytes, 19);
		IdCodec.safeArrayCopy(bytes, 23, data, 0, length);
		sender.send(null, 0, bytes, 0, bytes.length, addr);
	}

	static void sendResponseData(PacketSender owner, PacketSender sender, PacketBuilder source, PacketBuilder destin, 
			int serial, int windowId, int index, byte[] data, int length, SocketAddress addr) {
		// windowId starts at 19 over the flags byte. Only the low 8 bits of the slot index are
		// kept, at 23, and the data starts at 24.
		byte[] bytes = buildHeader(length + 24, source, destin, serial, (byte) 0x06, (byte) 0x00, (byte) 0x00);
		IdCodec.writeIntLE(windowId, bytes, 19);
		bytes[23] = (byte) index;
		IdCodec.safeArrayCopy(bytes, 24, data, 0, length);
		sender.send(null, 3, bytes, 0, bytes.length, addr);
	}

	static void sendDatagram(PacketSender owner, PacketSender sender, PacketBuilder source, PacketBuilder destin, 
			int serial, int rid, byte[] buffer, int windowSize, SocketAddress addr) {
		int datalen = (buffer == null) ? 0 : buffer.length;
		// Data is capped at 1370 bytes, so the packet never exceeds 30 + 1370 = 1400 bytes; the
		// length at 26 still records the full size.
		int vlen = 1370 < datalen ? 1370 : datalen;

		byte[] bytes = buildHeader(30 + vlen, source, destin, serial, (byte) 0x04, (byte) 0x02, (byte) 0x01);
		IdCodec.writeIntLE(0, bytes, 21);
		bytes[25] = (byte) windowSize;
		IdCodec.writeIntLE(datalen, bytes, 26);
		if (vlen > 0)
			IdCodec.safeArrayCopy(bytes, 30, buffer, 0, vlen);

		sender.send(null, 0, bytes, 0, bytes.length, addr);
	}
	
	static void sendProbe(PacketSender owner, PacketSender sender, PeerKey mk, long timestamp, int serial, byte tag, SocketAddress addr) {
		// timestamp followed by the key, hashed into the packet
		byte[] comsig = new byte[20];
		IdCodec.writeLongLE(timestamp, comsig, 0);
		IdCodec.writePeerKey(mk, comsig, 8);
		
		PacketBuilder empty = new PacketBuilder();
		// Both references come from a fresh builder with default zero fields, and tag rides in the
		// flags byte.
		byte[] packet = buildHeader(54, empty, empty, serial, (byte) 0x09, tag, (byte) 0x01);
		IdCodec.writeLongLE(timestamp, packet, 21);
		// Only the timestamp and the hash of comsig are written, so the key itself never appears
		// in the packet and the tail keeps its zero fill.
		IdCodec.writeIntLE(IdCodec.hashBytes(comsig, 0, 20), packet, 29);
		
		sender.send(null, 3, packet, 0, 54, addr);
	}

}
