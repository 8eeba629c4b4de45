/*
 * Per-peer link record: key, direct address, timing, state, and a header builder created at
 * construction.
 */
package xpod.longtooth;

import java.net.SocketAddress;

final class PeerLink {
    long linkTime;
    PeerKey key;
    int phase;
    int state;
    long lastTime;
    PacketBuilder builder;
    SocketAddress address;
    int retries;

    PeerLink() {
        this.builder = new PacketBuilder();
    }
}
