package xpod.longtooth;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * State of one outstanding request. ready belongs to this request's own lock, so waiting on it
 * needs that lock held.
 */
final class PendingRequest {
	PeerLink channel;
	int requestId;
	PacketPool onSuccess;
	PacketPool onFailure;
	byte[] payload;
	int payloadOffset;
	int payloadLength;
	long startTime;
	long timeout;
	long timestamp;
	byte[] response;
	int responseLength;
	int resultCode;
	int status;
	int sentCount;
	int ackCount;
	int errorCount;
	boolean done;
	String key;
	LongToothAttachment attachment;
	ReentrantLock lock = new ReentrantLock();
	Condition ready = lock.newCondition();
}
