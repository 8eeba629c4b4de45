/*
 * Result of TlvMessage.readElement: numbers land in value, byte elements in payload.
 */
package xpod.longtooth;

final class Datum {
	long value;
	byte[] payload;
}
