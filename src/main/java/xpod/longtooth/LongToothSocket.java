/*
 * Carries the protocol's packets over one TCP connection and one UDP socket, each served by its
 * own threads. enqueue sends a packet with an address to the UDP send queue and one without to
 * four TCP priority queues. SendRoutine drains and writes those queues, and also drives the
 * connect, probe or register steps and, through checkKeepalive, the keepalive timers.
 * ReceiveRoutine splits the TCP stream into length-prefixed frames and UdpReceiveRoutine checks
 * each datagram's length; both feed receiveQueue, which QueueRoutine dispatches to PacketHandler.
 * restart stops the TCP threads, replaces the connection and queues, then starts threads again.
 */
package xpod.longtooth;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

final class LongToothSocket {

	/**
	 * Shared by all routine threads: mode, state and the timestamps are changed under stateLock,
	 * and socket is opened and closed under socketLock.
	 */
	static final class TcpConnection implements PacketSender {

		/**
		 * 1 resolves registerHost on each connect and sends a probe; 2 connects to the address
		 * given by connectServer, registers, and then runs the keepalive timers in checkKeepalive.
		 */
		int mode = 1;
		Socket socket = null;
		InetSocketAddress address = null;
		int state = 10; // 10: disconnected, 15: reconnecting, 40: connected, 50: registering, 60: active, 70: keepalive
		/**
		 * Time the current registration or the last keepalive began; checkKeepalive measures the
		 * 3-second registration limit and the 90-second keepalive interval from it.
		 */
		long stateTime = 0L;
		/**
		 * Time the last keepalive was sent or started; checkKeepalive disconnects if state is
		 * still 70 more than 10 seconds after it.
		 */
		long keepaliveTime = 0L;

		/**
		 * The transport is chosen by address0 in enqueue, not by which holder is called: a null
		 * address goes to the TCP priority queues even here, and ext is ignored.
		 */
		@Override
		public final void send(PacketSender ext, int priority, byte[] data, int offset, int len, SocketAddress address0) {
	        enqueue(priority, data, offset, len, address0);
		}
	}
	
	static final class UdpHolder implements PacketSender {

		/**
		 * Opened by openUdp and set to null by closeUdp; the UDP routines test it for null to
		 * decide when to reopen or sleep.
		 */
		DatagramSocket socket;
		
		/**
		 * Same routing as TcpConnection.send: a non-null address0 sends by UDP, a null one by TCP.
		 */
		@Override
		public final void send(PacketSender ext, int priority, byte[] data, int offset, int len, SocketAddress address0) {
	        enqueue(priority, data, offset, len, address0);
		}
	}

	
	 /* TCP connection */
	
	static TcpConnection connection = new TcpConnection();
	/**
	 * Guards connection.mode, state and both timestamps. Holders may then take socketLock
	 * (checkKeepalive, and SendRoutine via connect), so keep that order.
	 */
	static ReentrantLock stateLock = new ReentrantLock();
	/**
	 * Guards opening and closing connection.socket; where both locks are held it is taken after
	 * stateLock.
	 */
	private static ReentrantLock socketLock = new ReentrantLock();
	/**
	 * Used only in mode 1; setRegisterServer can change both values.
	 */
	private static String registerHost = "register.tunnel.example";
	private static int registerPort = 53199;
	
	 /* UDP */
	
	static UdpHolder udpHolder = new UdpHolder();
	/**
	 * Serializes openUdp and closeUdp on udpHolder.socket.
	 */
	private static ReentrantLock udpLock = new ReentrantLock();
	/**
	 * Unbounded queue of addressed datagrams consumed by UdpSendRoutine; restart replaces it, and
	 * that thread picks up the new one because it reads this field on each poll.
	 */
	static LinkedBlockingQueue<Datagram> udpSendQueue = new LinkedBlockingQueue<Datagram>();
	
	 /* Queue */
	
	static LinkedBlockingQueue<Datagram> receiveQueue = new LinkedBlockingQueue<Datagram>(); // TCP and UDP
	/**
	 * TCP send queues by priority; drainAllQueues empties 0 first, so lower numbers reach the
	 * stream earlier. enqueue puts any priority other than 0, 1 or 2 in queue 3.
	 */
	private static ConcurrentLinkedQueue<Datagram> priorityQueue0 = new ConcurrentLinkedQueue<Datagram>();
	private static ConcurrentLinkedQueue<Datagram> priorityQueue1 = new ConcurrentLinkedQueue<Datagram>();
	private static ConcurrentLinkedQueue<Datagram> priorityQueue2 = new ConcurrentLinkedQueue<Datagram>();
	private static ConcurrentLinkedQueue<Datagram> priorityQueue3 = new ConcurrentLinkedQueue<Datagram>();
	
	 /* Queue condition (only for TCP) */
	
	static ReentrantLock conditionLock = new ReentrantLock();
	/**
	 * Signalled by enqueue and SendRoutine.signal to cut short SendRoutine's one-second wait for
	 * data.
	 */
	static Condition sendCondition = conditionLock.newCondition();
	

	 /* basic */
	
	static void setRegisterServer(String host, int port) {
		// Only ports 1 to 65534 are kept; anything else, 0 and 65535 included, restores 53199.
		// Worked: 70000 gives 53199.
		if (port > 0 && port < 65535) {
			registerPort = port;
		} else {
			registerPort = 53199;
		}
		// A null host keeps the previous host rather than clearing it.
		if (host != null) {
			registerHost = host;
		}
	}
	
	/**
	 * Closing the socket makes a blocked ReceiveRoutine read fail, so it returns -1 and sees the
	 * null socket; SendRoutine likewise leaves its inner loop.
	 */
	static void disconnect() {

		socketLock.lock();
		if (connection.socket != null) {
			try {
				connection.socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			connection.socket = null;
		}
		socketLock.unlock();
	}
	
	/**
	 * Sets state 60 without moving stateTime, so the next keepalive fires 90 seconds after the
	 * registration or previous keepalive began, not after this call.
	 */
	static void startKeepalive() {
		stateLock.lock();
		connection.state = 60;
		connection.keepaliveTime = IdCodec.currentTimeMillis();
		stateLock.unlock();
	}
	
	/**
	 * Returns from 70 to 60 and leaves both timestamps, so the 10-second no-answer check stops and
	 * the 90-second interval still counts from the last keepalive sent.
	 */
	static void requestKeepalive() {
		stateLock.lock();
		connection.state = 60;
		stateLock.unlock();
	}
	
	/**
	 * Called by SendRoutine on each pass of its write loop, about once a second at the least
	 * because of its one-second wait; does nothing outside mode 2.
	 */
	static void checkKeepalive(long t) {
		stateLock.lock();
		if (connection.mode == 2) {
			if (connection.state == 50 && (t - connection.stateTime) > 3000) { // registering for more than 3 seconds
				// disconnect takes socketLock while stateLock is held, the order documented on
				// stateLock. State 15 makes SendRoutine reconnect and register after its
				// one-second sleep.
				disconnect();
				connection.state = 15;
			} else if (connection.state == 60 && (t - connection.stateTime) > 90000) { // keepalive after 90 seconds
				PacketBuilder localEndpoint = LongToothCore.getLocalEndpoint();
				// Frame layout: a 2-byte little-endian length that excludes itself (27 = 29 - 2)
				// and an endpoint at offset 8. Bytes 18, 19 and 20 hold the message type, action code
				// and encrypt byte, the offsets QueueRoutine reads.
				byte[] packet = new byte[29];
				IdCodec.writeIntLE(27, packet, 0);
				IdCodec.writeLongLE(0L, packet, 2);
				IdCodec.writeCompactRef(localEndpoint, packet, 8);
				packet[18] = 2;
				packet[19] = 3;
				packet[20] = 1;
				// Queues the frame on priority queue 0, which SendRoutine drains ahead of the
				// others on its next pass.
				connection.send(null, 0, packet, 0, 29, null);
				connection.state = 70;
				connection.stateTime = t;
				connection.keepaliveTime = t;
				LongToothCore.logMessage("lt_keepalive " + connection.mode + "," + connection.state + "," + connection.socket + "," + connection.address);
			} else if (connection.state == 70 && (t - connection.keepaliveTime) > 10000) { // no answer within 10 seconds
				disconnect();
				connection.state = 15;
				LongToothCore.logMessage("lt_keepalive " + connection.mode + "," + connection.state + "," + connection.socket + "," + connection.address);
			}
		}
		stateLock.unlock();
	}	
	

	 /* TCP Receive Routine */
	
	static byte[] receiveBuffer = new byte[1376 * 8];
	static byte[] streamBuffer = new byte[1472 + 1376 * 8];
	
	static final class ReceiveRoutine implements Runnable
	{
		/**
		 * Returns the byte count, or -1 at end of stream or on any read error, which run treats
		 * alike by disconnecting.
		 */
		private static int readStream(Socket socket, byte[] buf)
		{
			int c = -1;
			try {
				c = socket.getInputStream().read(buf);
			} catch (Exception e) {
				LongToothCore.logMessage(e.getMessage());
			}
			return c;
		}	
		
		/**
		 * 1 runs, 0 asks the loop to stop (set by restart), -1 marks it stopped.
		 */
		int running = 1;
		
		@Override
		public final void run() {
			
			while (running == 1)
			{
				// Bytes currently held in streamBuffer; reset per socket so a new connection
				// starts with an empty stream.
				int k = 0;
				
				// connection.socket is re-read on each pass, so a disconnect or restart from
				// another thread ends this loop, and a stopped routine leaves the new socket alone.
				while (running == 1 && connection.socket != null) {
					int c = readStream(connection.socket, receiveBuffer);
					if (c > 0) 
					{
						// the maximum segment size is 1472
						if (k > 1472) { k = 0; }
						IdCodec.safeArrayCopy(streamBuffer, k, receiveBuffer, 0, c);
						k += c;
						
						int p = 0;
						// Parses only while more than 19 bytes are held, the 20 bytes QueueRoutine
						// needs. Worked: length bytes 1B 00 give q = 27, a 29-byte frame; with k =
						// 40 that frame is queued, p becomes 29 and the 11 bytes left are moved to
						// the front.
						while (k > 19) {
							// packet length = uint16 at bytes[0,1] (2 bytes is required to read length)
							int q = IdCodec.readIntLE(streamBuffer, p) & 0xFFFF;
							// A frame may total at most 1472 bytes; a larger length means the
							// framing is lost, and setting k to 0 drops everything held and ends
							// this parse loop.
							if (q + 2 < 1473) {
								q += 2; 
								if (k >= q) {
									// Each frame gets its own array because streamBuffer is
									// overwritten by the next read.
									byte[] c1 = new byte[q];
									IdCodec.safeArrayCopy(c1, 0, streamBuffer, p, q);
									p += q;
									k -= q;
									Datagram d1 = new Datagram();
									d1.data = c1;
									d1.length = q;
									receiveQueue.add(d1); // queue gets consumed on queueRoutineRunnable
									if (k <= 19) {
										// move the rest to the beginning of the stream buffer
										IdCodec.safeArrayCopy(streamBuffer, 0, streamBuffer, p, k);
									}
								} else {
									// waiting for the rest of the data on successive stream reads
									// move the rest to the beginning of the stream buffer
									IdCodec.safeArrayCopy(streamBuffer, 0, streamBuffer, p, k);
									break;
								}
							} else {
								// something is wrong
								k = 0;
							}
						}
					} else {
						// A read of -1 closes the socket, which also ends this loop because
						// connection.socket is now null.
						disconnect();
					}
				} // while (connection.socket != null)
				
				// no errors (and no TCP connection), sleep
				try {
					// Polls once a second for a socket opened by SendRoutine.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} // while (running == 1)
			
			running = -1;
			LongToothCore.logMessage("receiveRoutineRunnalbe stopped");
		}	
	}  // receiveRoutineRunnalbe


	 /* Process Queue Routine */
	
	static final class QueueRoutine implements Runnable
	{
		/**
		 * 1 runs, 0 is set by restart, -1 marks it stopped; a blocked take only sees 0 after
		 * restart adds a dummy Datagram.
		 */
		int running = 1;
		
		@Override
		public final void run() {
			
			while (running == 1)
			{
				try {
					Datagram datagram = receiveQueue.take();
					// Frames shorter than 20 bytes and restart's dummy Datagram, whose data is
					// null, are dropped here, so bytes 18 and 19 exist past this check.
					if (datagram != null && datagram.data != null && datagram.data.length >= 20 && running == 1) {
						byte messageType = datagram.data[18];
						byte actionCode = datagram.data[19];
						int encrypt = 0;
						// Byte 20 is read only when the frame is longer than 20 bytes; otherwise
						// encrypt stays 0.
						if (datagram.length > 20) { encrypt = datagram.data[20]; }
						PacketHandler.dispatchPacket(messageType, actionCode, encrypt, datagram.data, datagram.length, datagram.address);
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} // while (running == 1)
			
			running = -1;
			LongToothCore.logMessage("queueRoutineRunnable stopped");
		}	
	}  // queueRoutineRunnable

	
	 /* Send Stream Routine */
	
	private static int drainQueue(ConcurrentLinkedQueue<Datagram> queue, byte[] streamBuffer, int bufOffset) {
		Datagram datagram;
		int k = 0;
		while ((datagram = queue.poll()) != null) {
			IdCodec.safeArrayCopy(streamBuffer, bufOffset + k, datagram.data, datagram.offset, datagram.length);
			k += datagram.length;
			if (k > 1472) { break; }
		}
		return k;
	}

	/**
	 * Fills streamBuffer from priority 0 to 3, each queue continuing where the previous one
	 * stopped; the 1472 limit applies per queue, not to the sum.
	 */
	static int drainAllQueues(byte[] streamBuffer) {
		int k0 = 0;
		k0 += drainQueue(priorityQueue0, streamBuffer, k0);
		k0 += drainQueue(priorityQueue1, streamBuffer, k0);
		k0 += drainQueue(priorityQueue2, streamBuffer, k0);
		k0 += drainQueue(priorityQueue3, streamBuffer, k0);
		return k0;
	}
	
	static void onSendError() {
	}
	
	/**
	 * Opens a socket only when none exists, so calling it while connected does nothing. Mode 1
	 * resolves registerHost again on each call; mode 2 uses the address set by connectServer. On
	 * failure the socket stays null, an invalid event is posted and SendRoutine retries after its
	 * one-second sleep.
	 */
	static void connect() {
		socketLock.lock();
		if (connection.socket == null) {
			if (connection.mode == 1) {
				String s = registerHost;
				if (s == null) { s = "register.tunnel.example"; }
				LongToothCore.logMessage(String.format("lt register host:%s", s));
				try {
					// If this throws, connection.address keeps any previous value and the connect
					// below still tries it.
					connection.address = new InetSocketAddress(s, registerPort);
				} catch (Exception e) {
					LongToothCore.logMessage(e.getMessage());
					LongToothCore.enqueueEvent(LongToothEvent.EVENT_LONGTOOTH_INVALID, null, LongToothCore.getLocalAddr(), null);
				}
			}
			if (connection.address != null) {
				try {
					Socket s2 = new Socket();
					// Connects with no timeout while socketLock, and the stateLock taken by
					// SendRoutine, are held, so checkKeepalive and other stateLock users wait
					// until it returns.
					s2.connect(connection.address);
					// Published only after connect succeeds, so ReceiveRoutine never reads from an
					// unconnected socket.
					connection.socket = s2;
				} catch (Exception e) {
					LongToothCore.logMessage(e.getMessage() + "--->" + connection.address);
					LongToothCore.enqueueEvent(LongToothEvent.EVENT_LONGTOOTH_INVALID, null, LongToothCore.getLocalAddr(), null);
				}
			}
		}
		socketLock.unlock();
	}
	
	/**
	 * Holds one drainAllQueues result, written from offset 0; 11776 is 8 × 1472.
	 */
	static byte[] sendBuffer = new byte[11776];
	
	static final class SendRoutine implements Runnable {
		
		/**
		 * Writes all count bytes and flushes; returns count, or -1 on any error.
		 */
		private static int writeStream(Socket socket, byte[] buf, int offset, int count) {
			try {
				socket.getOutputStream().write(buf, offset, count);
				socket.getOutputStream().flush();
				return count;
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
		
		/**
		 * Wakes SendRoutine from its wait; restart uses it so a stopped routine notices running at
		 * once instead of after up to a second.
		 */
		public static void signal() {
			try {
				conditionLock.lock();
				sendCondition.signal();
				conditionLock.unlock();
			} catch (Exception e) {}
		}

		/**
		 * -1 until run starts and after it ends, 1 while running, 0 when set by restart.
		 */
		int running = -1;
		
		@Override
		public final void run() {
			running = 1;
			
			while (running == 1)
			{
				stateLock.lock();
				LongToothCore.logMessage("ltsocket_send_routine " + connection.mode + "," + connection.state + "," + connection.socket + "," + connection.address);
				try {
					// Runs once per socket, because the loop below exits only when the socket is
					// gone or the routine is stopped. 15 or no socket becomes 10, and 10 connects and becomes 40. From 40,
					// mode 1 probes and stays at 40, while mode 2 registers and becomes 50,
					// starting the timer checkKeepalive uses.
					if ((connection.socket == null) || (connection.state == 15)) {
						connection.state = 10;
					}
					if (connection.state == 10) {
						connect();
						if (connection.socket != null) {
							connection.state = 40;
						}
					}
					if (connection.state == 40) {
						if (connection.mode == 1) {
							// Mode 1 stays at 40, so a probe is sent each time this block runs,
							// which is once per socket.
							LongToothCore.sendProbe(null, connection, 0L);
						} else if (connection.mode == 2) {
							connection.state = 50;
							connection.stateTime = IdCodec.currentTimeMillis();
							LongToothCore.sendRegister(null, connection);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				stateLock.unlock();
				
				int k = 0;
				int c = 0;
				
				// k is the offset and c the count of bytes still to write from sendBuffer; a new
				// drain happens only once c reaches 0.
				while (running == 1 && connection.socket != null) {
					long t = IdCodec.currentTimeMillis();
					checkKeepalive(t);
					if (c == 0) {
						k = 0;
						c = drainAllQueues(sendBuffer);
					}
					
					// (c <= 0) means there are no packets to send
					if (c <= 0) {
						// Wait for data to put on sendBuffer
						long nanos = TimeUnit.MILLISECONDS.toNanos(1000);
						conditionLock.lock();
						try {
							sendCondition.awaitNanos(nanos);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} finally {
							conditionLock.unlock();
						}
						// Goes back to the loop top so checkKeepalive runs and the queues are
						// drained again.
						continue;
					} else {
						// writeStream writes all c bytes or fails, so on success c becomes 0 and
						// the next pass drains again.
						int m = writeStream(connection.socket, sendBuffer, k, c);
						if (m < 0) {
							onSendError();
							// disconnect sets socket to null, so ReceiveRoutine also stops
							// reading, and the outer loop reconnects after sleeping.
							disconnect();
							break;
						} else {
							c -= m;
							k += m;
						}
					}
				} // while (connection.socket != null)
				
				// no errors (and no TCP connection), sleep
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} // while (running == 1)
			
			running = -1;
			LongToothCore.logMessage("sendRoutineRunnable stopped");
		}	
	}  // sendRoutineRunnable
	

	 /* UDP Receive Routine */
	
	static byte[] udpBuffer = new byte[1472];
	
	static final class UdpReceiveRoutine implements Runnable
	{		
		@Override
		public final void run() {
			
			DatagramPacket packet = new DatagramPacket(udpBuffer, udpBuffer.length);
			
			while (true)
			{
				if (udpHolder.socket != null) {
					try {
						udpHolder.socket.receive(packet);
					} catch (Exception e) {
						e.printStackTrace();
					}
					int c = packet.getLength();
					if (c > 0)
					{
						int payloadLength = IdCodec.readIntLE(udpBuffer, 0) & 0xFFFF; // ltp packet length = uint16 at bytes[0,1] (2 bytes is required to read length)
						// Accepts only datagrams whose length field plus 2 equals the bytes
						// received. Worked: 1E 00 gives 30, so a 32-byte datagram is queued and
						// any other size is ignored.
						if (payloadLength + 2 == c)
						{
							payloadLength += 2;
							byte[] c1 = new byte[payloadLength];
							IdCodec.safeArrayCopy(c1, 0, udpBuffer, 0, payloadLength);
							Datagram d1 = new Datagram();
							d1.data = c1;
							d1.length = payloadLength;
							d1.address = packet.getSocketAddress();
							try {
								receiveQueue.put(d1); // queue gets consumed on queueRoutineRunnable
							} catch (Exception e) {
								e.printStackTrace();
							} 
						}
						// Resets the packet's length to the whole buffer; without it the next
						// receive would be cut to this datagram's size.
						packet.setData(udpBuffer);
					}
					else
					{
						// A zero length closes the socket; UdpSendRoutine then opens a new one,
						// because it reopens whenever the socket is null.
						closeUdp();
					}
				} else {
					// no UDP socket, sleep
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} // while (true)
		}
	}  // ltpReceiveRoutineRunnable

	
	 /* UDP Send Routine */	 
	
	static final class UdpSendRoutine implements Runnable
	{
		@Override
		public final void run() {
			
			while (true)
			{ 
				// Opens the UDP socket at start and after closeUdp; if every port fails, this
				// thread sleeps a second and tries again.
				if (udpHolder.socket == null) {
					openUdp();
				}
				while (udpHolder.socket != null) {
					try {
						// The one-second timeout lets the loop notice a closed socket instead of
						// blocking forever on an empty queue.
						Datagram d = udpSendQueue.poll(1, TimeUnit.SECONDS);
						DatagramPacket packet = null;
						if (d != null) {
							try {
								// A failed packet construction drops that datagram and moves on.
								packet = new DatagramPacket(d.data, d.offset, d.length, d.address);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (packet != null) {
							try {
								udpHolder.socket.send(packet);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} // while (udpHolder.socket != null)
				
				// no UDP socket, sleep
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} // while (true)
		}	
	}  // ltpSendRoutineRunnable
	

	/* UDP socket */
	
	static void closeUdp()
	{
		udpLock.lock();
		if (udpHolder.socket != null) {
			try {
				udpHolder.socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			udpHolder.socket = null;
		}
		udpLock.unlock();
	}
	
	/**
	 * Binds the first free port from 30500 to 30599 and enables broadcast; each failing port's
	 * error is logged and the next one is tried.
	 */
	static void openUdp() {
		udpLock.lock();
		
		// try up to 100 consecutive ports starting at 30500
		for (int ii = 0; ii < 100; ii++) {
			int port = 30500 + ii;
			try {
				udpHolder.socket = new DatagramSocket(port);
				udpHolder.socket.setBroadcast(true);
				LongToothCore.logMessage("LTP socket ip " + udpHolder.socket.getLocalSocketAddress());
				break;
			} catch (Exception e) {
				LongToothCore.logMessage(e.getMessage());
			}
		}
		
		udpLock.unlock();
	}
	
	/**
	 * The Datagram refers to content rather than copying it, so the caller must leave that range
	 * unchanged until it is sent. A non-null address selects UDP, and put does not block because
	 * udpSendQueue is unbounded.
	 */
	static void enqueue(int priority, byte[] content, int offset, int len, SocketAddress address) {
		Datagram datagram = new Datagram();
		if (address != null) {
			datagram.data = content;
			datagram.length = len;
			datagram.offset = offset;
			datagram.address = address;
			try {
				udpSendQueue.put(datagram);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		} else {
			datagram.data = content;
			datagram.length = len;
			datagram.offset = offset;
			switch (priority) {
			case 0: priorityQueue0.add(datagram); break;
			case 1: priorityQueue1.add(datagram); break;
			case 2: priorityQueue2.add(datagram); break;
			default: priorityQueue3.add(datagram); break;
			}
			conditionLock.lock();
			sendCondition.signal(); // notify ltsocket loop about new data for sending
			conditionLock.unlock();
		}
	}
	
	/**
	 * Switches to mode 2 and then closes the socket outside stateLock; SendRoutine leaves its
	 * write loop, sleeps a second, connects to address and registers.
	 */
	static void connectServer(InetSocketAddress address) {
		stateLock.lock();
		connection.mode = 2;
		connection.state = 10;
		connection.address = address;
		stateLock.unlock();
		disconnect();
	}
	
	private static LongToothSocket.ReceiveRoutine receiveRoutine;
	private static LongToothSocket.SendRoutine sendRoutine;
	private static LongToothSocket.QueueRoutine queueRoutine;
	private static LongToothSocket.UdpReceiveRoutine udpReceiveRoutine;
	private static LongToothSocket.UdpSendRoutine udpSendRoutine;
	
	/**
	 * TCP routines are created on every call but UDP routines only on the first, because their
	 * fields are never cleared.
	 */
	static void startThreads() {
		// start tcp
		LongToothCore.logMessage("receiveRoutineRunnalbe initialization");
		receiveRoutine = new ReceiveRoutine();
		LongToothCore.logMessage("receiveRoutineRunnalbe to start");
        new Thread(receiveRoutine, "#1").start();
		LongToothCore.logMessage("sendRoutineRunnable initialization");
		sendRoutine = new SendRoutine();
		LongToothCore.logMessage("sendRoutineRunnable to start");
        new Thread(sendRoutine, "#2").start();
		LongToothCore.logMessage("queueRoutineRunnable initialization");
		queueRoutine = new QueueRoutine();
		LongToothCore.logMessage("queueRoutineRunnable to start");
        new Thread(queueRoutine, "#3").start();
		if (udpReceiveRoutine == null) {
			LongToothCore.logMessage("ltpReceiveRoutineRunnable initialization");
			udpReceiveRoutine = new LongToothSocket.UdpReceiveRoutine();
			LongToothCore.logMessage("ltpReceiveRoutineRunnable to start");
			new Thread(udpReceiveRoutine, "#4").start();
		}
		if (udpSendRoutine == null) {
			LongToothCore.logMessage("ltpSendRoutineRunnable initialization");
			udpSendRoutine = new LongToothSocket.UdpSendRoutine();
			LongToothCore.logMessage("ltpSendRoutineRunnable to start");
			new Thread(udpSendRoutine, "#5").start();
		}
		LongToothCore.logMessage("start complete");
	}
	
	/**
	 * Stops the three TCP routines by flag, closes the socket and wakes any blocked waits, then
	 * replaces the shared state and starts new TCP threads without waiting for the old ones to
	 * end. The UDP threads and socket are kept.
	 */
	public static void restart() {
		if (receiveRoutine != null) { 
			LongToothCore.logMessage("receiveRoutineRunnalbe toStop");
			receiveRoutine.running = 0;
			if (connection.socket != null) {
				try {
					disconnect();
				} catch( Exception e ) { }
			}
			LongToothCore.logMessage("receiveRoutineRunnalbe after toStop");
		}
		
		if (sendRoutine != null) { 
			if (connection == null) {
				LongToothCore.logMessage("sendRoutineRunnable _ltx is null");
			} else {
				LongToothCore.logMessage("sendRoutineRunnable toStop");
				sendRoutine.running = 0;
				try {
					disconnect();
				} catch( Exception e ) { }
				LongToothCore.logMessage("sendRoutineRunnable after toStop");
			}
			SendRoutine.signal();
		}
		
		if (queueRoutine != null) { 
			LongToothCore.logMessage("queueRoutineRunnable toStop");
			queueRoutine.running = 0;
			try {
				// Added to the old receiveQueue before it is replaced below, so the take blocked
				// on it returns and the routine sees running 0.
				receiveQueue.add(new Datagram()); // dummy to wake up the queue routine
			} catch (Exception e) {
				e.printStackTrace();
			}
			LongToothCore.logMessage("queueRoutineRunnable after toStop");
		}
		
		LongToothCore.logMessage("LTTCPSocket initialization");
		// A fresh connection starts in mode 1 and state 10, so the new SendRoutine connects to the
		// register server again.
		connection = new LongToothSocket.TcpConnection();
		LongToothCore.logMessage("LTTCPSocket after initialization");
		
		udpSendQueue = new LinkedBlockingQueue<Datagram>();
		
		receiveQueue = new LinkedBlockingQueue<Datagram>(); 
		priorityQueue0 = new ConcurrentLinkedQueue<Datagram>();
		priorityQueue1 = new ConcurrentLinkedQueue<Datagram>();
		priorityQueue2 = new ConcurrentLinkedQueue<Datagram>();
		priorityQueue3 = new ConcurrentLinkedQueue<Datagram>();
		
		LongToothSocket.startThreads();
	}
}
