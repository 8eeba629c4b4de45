/*
 * Four integers identifying a peer; findPeer is keyed by index.
 */
package xpod.longtooth;

final class PeerKey {
    int devid;
    int appid;
    int instid;
    int index;
}
