/*
 * Holds the mutable state for one tunnel, with a blocking queue of datagrams, a packet pool window
 * and an attachment; its only logic is the constructor.
 */
package xpod.longtooth;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Per-tunnel state. Each instance creates its own LongToothTunnelImpl tunnel.
 */
final class Connection {
	PeerLink channel;
	ServiceHandler receiver;
	LongToothTunnelImpl tunnel;
	byte[] buffer;
	int requesting;
	int stage;
	int id;
	Datagram current;
	int dataType;
	long stageTime;
	boolean closed;

	LinkedBlockingQueue<Datagram> queue;
	PacketPool window;
	LongToothAttachment attachment;
	
	Connection() {
		tunnel = new LongToothTunnelImpl();
	}
}
