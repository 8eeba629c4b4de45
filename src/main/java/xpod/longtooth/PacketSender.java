package xpod.longtooth;

import java.net.SocketAddress;

interface PacketSender {
    void send(PacketSender packetSender, int channel, byte[] payload, int offset, int length, SocketAddress address);
}
