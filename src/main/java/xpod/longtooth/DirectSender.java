/*
 * Forwards each packet straight to LongToothSocket's send queue, ignoring the packetSender
 * argument.
 */
package xpod.longtooth;

import java.net.SocketAddress;

final class DirectSender implements PacketSender {
    @Override
    public final void send(PacketSender packetSender, int priority, byte[] payload, int offset, int length, SocketAddress address) {
        LongToothSocket.enqueue(priority, payload, offset, length, address);
    }
}
