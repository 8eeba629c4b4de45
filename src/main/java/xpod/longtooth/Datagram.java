/*
 * Holds a byte slice (data, offset, length) and a socket address.
 */
package xpod.longtooth;

import java.net.SocketAddress;

final class Datagram {
	byte[] data;
	int offset;
	int length;
	SocketAddress address;
}
