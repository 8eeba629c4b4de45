/*
 * Pairs an integer kind with a value of any type.
 */
package xpod.longtooth;

final class Slot {
    int kind;
    Object value;
}
