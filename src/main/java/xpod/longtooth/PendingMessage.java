/*
 * Carries a code, name, peer key, payload bytes and attachment together.
 */
package xpod.longtooth;

final class PendingMessage {
    int code;
    String name;
    PeerKey peer;
    byte[] payload;
    LongToothAttachment attachment;
}
