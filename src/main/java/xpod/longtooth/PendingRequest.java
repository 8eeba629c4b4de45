/*
 * Mutable record of one outgoing request: ids, packet windows, timing and byte counters, the
 * response buffer and attachment.
 */
package xpod.longtooth;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

final class PendingRequest {
	PeerLink channel;
	int requestId;
	PacketPool previousWindow;
	PacketPool window;
	byte[] payload;
	int responding;
	int stage;
	long startTime;
	long bytesSent;
	long timestamp;
	byte[] response;
	int responseLength;
	int windowId;
	int tunnelId;
	int sentCount;
	int dataType;
	int windowSize;
	boolean done;
	String service;
	LongToothAttachment attachment;
	ReentrantLock lock = new ReentrantLock();
	/**
	 * ready is bound to lock, so await and signal on it require holding lock.
	 */
	Condition ready = lock.newCondition();
}
