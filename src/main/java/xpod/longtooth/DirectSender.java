package xpod.longtooth;

import java.net.SocketAddress;

final class DirectSender implements PacketSender {
    @Override
    public final void send(PacketSender packetSender, int channel, byte[] payload, int offset, int length, SocketAddress address) {
        LongToothSocket.enqueue(channel, payload, offset, length, address);
    }
}
