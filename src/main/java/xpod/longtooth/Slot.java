package xpod.longtooth;

final class Slot {
    int count;
    Object value;
}
