package xpod.longtooth;

final class PeerKey {
    int sourceId;
    int destId;
    int sequence;
    int mode;
}
