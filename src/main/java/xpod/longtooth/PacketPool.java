/*
 * Plain holder of slot arrays, their lengths and counters; no behavior.
 */
package xpod.longtooth;

final class PacketPool {
    int id;
    int length;
    int offset;
    int limit;
    byte[][] slots;
    int[] lengths;
    int used;
}
