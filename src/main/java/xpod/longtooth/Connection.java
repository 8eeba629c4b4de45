package xpod.longtooth;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Per-tunnel state. Each instance creates its own LongToothTunnelImpl parser.
 */
final class Connection {
	PeerLink channel;
	ServiceHandler receiver;
	LongToothTunnelImpl parser;
	byte[] buffer;
	int bufferStart;
	int bufferEnd;
	int mode;
	Datagram current;
	int retryCount;
	long deadline;
	boolean closed;

	LinkedBlockingQueue<Datagram> queue;
	PacketPool listener;
	LongToothAttachment attachment;
	
	Connection() {
		parser = new LongToothTunnelImpl();
	}
}
