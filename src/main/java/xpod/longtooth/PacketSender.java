/*
 * Sends a slice of a byte array to an address at a given priority.
 */
package xpod.longtooth;

import java.net.SocketAddress;

interface PacketSender {
    void send(PacketSender packetSender, int priority, byte[] payload, int offset, int length, SocketAddress address);
}
