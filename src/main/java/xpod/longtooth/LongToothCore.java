/*
 * Static core of a peer-to-peer messaging runtime that holds the local identity, known peers,
 * pending requests and open sessions in shared concurrent maps. start() checks the identity, then
 * launches ClockUpdater, which calls tick about once a millisecond, and EventDispatcher, which
 * passes queued events to the registered handler. connect and send build a PendingRequest and
 * Connection and queue Slots in commandQueue. tick then drives each Slot's state machine through
 * runTask, sending packets through packetSender and dropping finished entries. Server replies fill
 * in the local endpoint, which peer lookup needs, while readSession and writeStream move
 * application data through session queues and request buffers.
 */
package xpod.longtooth;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

abstract class LongToothCore {
	/**
	 * Shared sender for every outgoing packet except sendProbe and sendRegister, which write to
	 * the sender passed in.
	 */
	private static PacketSender packetSender = new DirectSender();

	/**
	 * Set only by a successful start; while it is non-null, start refuses to run again.
	 */
	static LongToothEventHandler eventHandler = null;
	/**
	 * Unbounded queue filled by enqueueEvent from any thread and drained only by EventDispatcher,
	 * so adding never blocks the caller.
	 */
	static LinkedBlockingQueue<PendingMessage> eventQueue = new LinkedBlockingQueue<PendingMessage>();
	/**
	 * Work list for tick: kind 1 holds a PendingRequest, kind 2 a Connection, kind 3 a PeerLink; a
	 * Slot leaves the list when runTask returns 1.
	 */
	private static ConcurrentLinkedQueue<Slot> commandQueue = new ConcurrentLinkedQueue<Slot>();

	private static ConcurrentHashMap<String, ServiceHandler> serviceHandlers = new ConcurrentHashMap<String, ServiceHandler>();
	/**
	 * Keyed by PeerKey.index, so lookups go through the hashed index rather than the full key.
	 */
	private static ConcurrentHashMap<Integer, PeerLink> peers = new ConcurrentHashMap<Integer, PeerLink>();
	/**
	 * Keyed by request id; connect uses a random id here and its negation as the session key in
	 * sessions.
	 */
	private static ConcurrentHashMap<Integer, PendingRequest> streams = new ConcurrentHashMap<Integer, PendingRequest>();
	private static ConcurrentHashMap<Integer, Connection> sessions = new ConcurrentHashMap<Integer, Connection>();

	/**
	 * hi comes from handleAddressReply and lo from handleLoginReply; peer slots send lookups only
	 * once both are nonzero.
	 */
	private static PacketBuilder localEndpoint = new PacketBuilder();
	private static int peerDevId = 0;
	/**
	 * Becomes 1 after a login reply and is sent as the first element of every later register
	 * message.
	 */
	private static int connected = 0;
	/**
	 * Hash of the machine id, set in start; mixed with a timestamp into the 16-byte digest element
	 * of register and peer-request messages.
	 */
	private static long nonce = 0;
	/**
	 * devid and appid come from start; instid starts as the machine-id hash and is overwritten by
	 * the login reply.
	 */
	private static PeerKey localAddr = new PeerKey();

	/**
	 * Set only in start; logging and the local address lists used for probing and broadcast depend
	 * on it.
	 */
	private static DeviceInfo host;
	
	

	 /**
	  * Builds a bare 21-byte header with no payload and sends it through the sender argument with
	  * no destination address.
	  */
	 static void sendProbe(PacketSender thiz, PacketSender sender, long probeValue) 
	 {
	    byte[] buffer = new byte[21];
	    // The length field holds the total size minus 2, so 19 for this 21-byte packet;
	    // sendRegister and sendPeerRequest follow the same rule.
	    IdCodec.writeIntLE(19, buffer, 0);
	    IdCodec.writeLongLE(0L, buffer, 2);
	    // Bytes 18 to 20 are the header's type fields; this packet uses 1,1,2, register uses 2,1,2
	    // and the peer request 1,2,2.
	    buffer[18] = 1;
	    buffer[19] = 1;
	    buffer[20] = 2;
	    
	    sender.send(null,0,buffer,0,21,null);
	  }
	 
		/**
		 * send register name\ value pairs to server
		 */
		static void sendRegister(PacketSender sender, PacketSender socket) 
		{
			// The register body appends elements in a fixed order: connected flag, peerDevId,
			// endpoint lo, timestamp, then the 16-byte digest.
			TlvMessage msg = new TlvMessage();
			TlvMessage.initBuffer(msg);
			TlvMessage.appendElement(msg, 3, connected, null, 0);
			TlvMessage.appendElement(msg, 1, peerDevId, null, 0);
			TlvMessage.appendElement(msg, 1, localEndpoint.lo, null, 0);

			long t = IdCodec.currentTimeMillis();
			TlvMessage.appendElement(msg, 2, t, null, 0);

			// The digest input is 16 bytes: the timestamp at offset 0 and the nonce at offset 8,
			// hashed with MD5 into password.
			byte[] tmp = new byte[16];
			IdCodec.writeLongLE(t, tmp, 0);
			IdCodec.writeLongLE(nonce, tmp, 8);
			byte[] password = new byte[16];
			IdCodec.md5Digest(tmp, password, 0);
			TlvMessage.appendElement(msg, 5, 0, password, 16);

			// Header of 21 bytes plus the TLV body; for a 40-byte body, send_length is 61 and the
			// length field holds 59.
			int send_length = 21 + TlvMessage.totalLength(msg);
			byte[] buffer = new byte[send_length];
			IdCodec.writeIntLE(send_length - 2, buffer, 0);
			// Bytes 2 to 17 stay zero here, while sendPeerRequest writes the local peer key at
			// offset 2.
			IdCodec.writeLongLE(0L, buffer, 2);
			IdCodec.writeLongLE(0L, buffer, 10);
			buffer[18] = 2;
			buffer[19] = 1;
			buffer[20] = 2;
			TlvMessage.copyTo(msg, buffer, 21);


			socket.send(null,0,buffer,0,send_length,null);
		}

		/**
		 * send request peer send a package to this peer
		 */
		static void sendPeerRequest(int devid_parm, int hi_parm) 
		{

			// Inner message: local peer key, timestamp and digest; it is serialized and carried as
			// one raw element inside msg1.
			TlvMessage msg0 = new TlvMessage();
			TlvMessage.initBuffer(msg0);

			// Sized for the 12-byte peer key, the same width that runTask and sendBroadcast write
			// at offset 21.
			byte[] src_h = new byte[12];
			IdCodec.writePeerKey(localAddr,src_h,0);

			TlvMessage.appendElement(msg0, 5, 0, src_h, 12);

			long t = IdCodec.currentTimeMillis();
			TlvMessage.appendElement(msg0, 2, t, null, 0);

			byte[] tmp = new byte[16];
			IdCodec.writeLongLE(t, tmp, 0);
			IdCodec.writeLongLE(nonce, tmp, 8);
			
			byte[] password = new byte[16];
			IdCodec.md5Digest(tmp, password, 0);
			TlvMessage.appendElement(msg0, 5, 0, password, 16);

			// Outer message: target devid, target hi, local devid, then the serialized inner
			// message.
			TlvMessage msg1 = new TlvMessage();
			TlvMessage.initBuffer(msg1);
			TlvMessage.appendElement(msg1, 1, devid_parm, null, 0);
			TlvMessage.appendElement(msg1, 1, hi_parm, null, 0);
			TlvMessage.appendElement(msg1, 1, localAddr.devid, null, 0);

			// The buffer is exactly the inner message's total length, so the nested element
			// carries no padding.
			byte[] buf = new byte[TlvMessage.totalLength(msg0)];
			TlvMessage.copyTo(msg0,buf,0);
			TlvMessage.appendElement(msg1, 5, 0, buf, buf.length);

			int send_length = 21 + TlvMessage.totalLength(msg1);
			byte[] buf2 = new byte[send_length];
			IdCodec.writeIntLE(send_length - 2, buf2, 0);
			// Unlike sendRegister, this header carries the local peer key at offset 2.
			IdCodec.writePeerKey(localAddr, buf2, 2);
			buf2[18] = 1;
			buf2[19] = 2;
			buf2[20] = 2;
			TlvMessage.copyTo(msg1, buf2, 21);

			packetSender.send(null,0,buf2,0,send_length,null);
		}

		/**
		 * Reads elements 0 to 3 by position (peer devid, endpoint hi, IPv4 address as an int,
		 * port), then connects to that address.
		 */
		static void handleAddressReply(TlvMessage d) 
		{
			Datum tmp = new Datum();
			TlvMessage.clearValue(tmp);
			TlvMessage.readElement(d, 0, tmp);
			peerDevId = (int)tmp.value;
			TlvMessage.readElement(d, 1, tmp);
			localEndpoint.hi = (int)tmp.value;
			TlvMessage.readElement(d, 2, tmp);
			int addr = (int)tmp.value;
			TlvMessage.readElement(d, 3, tmp);
			int port = (int)tmp.value;

			byte[] target_addr = new byte[4];	
			// getByAddress accepts exactly four bytes for IPv4; if it throws UnknownHostException,
			// the trace is printed and connectServer is never reached, although peerDevId and hi
			// are already updated.
			IdCodec.writeIntLE(addr, target_addr, 0);
			InetAddress target = null;
			try 
			{
				target = InetAddress.getByAddress(target_addr);
				InetSocketAddress target_s = new InetSocketAddress(target, port);

				LongToothSocket.connectServer(target_s);
			} 
			catch (UnknownHostException e) 
			{
				e.printStackTrace();
			}
		}


		/**
		 * Reads elements by position: peerDevId, endpoint lo, then instid, which replaces the
		 * value start derived from the machine id.
		 */
		static void handleLoginReply(TlvMessage d) 
		{
			Datum tmp = new Datum();
			TlvMessage.clearValue(tmp);
			TlvMessage.readElement(d, 0, tmp);
			peerDevId = (int)tmp.value;
			// Later register messages send this flag first.
			connected = 1;
			TlvMessage.readElement(d, 1, tmp);
			localEndpoint.lo = (int)tmp.value;
			TlvMessage.readElement(d, 2, tmp);
			localAddr.instid = (int)tmp.value;

			// Once lo is set here after hi from the address reply, peer slots in tick begin
			// sending lookups.
			LongToothSocket.requestKeepalive();

			enqueueEvent(LongToothEvent.EVENT_LONGTOOTH_ACTIVATED,null,localAddr,null);
			
		}

		static String getDevIdString()
		{
			// devid is 0 until start succeeds, so a fixed dotted placeholder is returned instead
			// of formatting an unset key.
			String localdevid = (localAddr.devid == 0)? "0.0.0.0.0" : IdCodec.formatDottedId(localAddr);
			return localdevid;
		}

		static PacketBuilder getLocalEndpoint()
		{
			// Returns the shared object itself, so callers that change it change the core's
			// endpoint.
			return localEndpoint;
		}

		static PeerKey getLocalAddr()
		{
			return localAddr;
		}

		
			
	  static boolean isLocalAddr(PeerKey addr_parm)
	  {
		  // Compares devid, appid and instid only; index is not checked.
		  if (localAddr.devid == addr_parm.devid && localAddr.appid == addr_parm.appid
				  && localAddr.instid == addr_parm.instid) {
			  return true;
		  } else {
			  return false;
		  }
	  }

	  
	  /**
	   * Runs tick on its own thread, so every slot state machine advances on this one thread while
	   * API calls add slots from others.
	   */
	  static final class ClockUpdater implements Runnable
	  {
	    private int running = 1;
		  public final void run() 
	    {
		      long time = 0;
		      
			  while(running == 1)
		    	{
		    		time = IdCodec.currentTimeMillis();
		    		LongToothCore.tick(time);
				try {
					// An interrupt only prints a trace; the loop keeps running.
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			running = -1;
		}
	  }
	  
		/**
		 * Blocks on eventQueue and calls the handler on this thread in queue order; an exception
		 * from the handler is printed and the loop continues.
		 */
		static final class EventDispatcher implements Runnable
	  {
	    private int running = 1;
	    public final void run() 
		    {
				PendingMessage em = null;
				
				while(running == 1)
				{
					try
					{
						if(( em = eventQueue.take()) != null)
						{	
							if(eventHandler != null)
							{
								// The peer key is formatted as a dotted id and the name argument
								// is always null.
								eventHandler.handleEvent(em.code,IdCodec.formatDottedId(em.peer),null,em.payload,em.attachment);
							}
						}
					}
					catch (Exception e) 	{e.printStackTrace();}
					
				}
				
				running = -1;
		    }
	  }		
	  
	/**
	 * Wraps an event for EventDispatcher; it may be called from any thread because the queue is
	 * concurrent.
	 */
	static void enqueueEvent(int code, LongToothAttachment attachment, PeerKey addr, byte[] data) {
		PendingMessage em = new PendingMessage();


		em.peer = addr;
		em.name = null;
		em.payload = data;
		em.attachment = attachment;
		em.code = code;


		eventQueue.add(em);
	}

	static ServiceHandler findService(String name_parm) {
		return serviceHandlers.get(name_parm);
	}


	/**
	 * get peer by id
	 */
	static PeerLink findPeer(int id_parm) {
		PeerLink l = peers.get(id_parm);
		return l;
	}

	/**
	 * get peer by its address, creating and scheduling it if unknown
	 */
	static PeerLink getOrCreatePeer(PeerKey addr_parm, int hi_parm, int lo_parm, SocketAddress ipport_parm) {
		PeerLink l = null;

		l = peers.get(addr_parm.index);

		if (l == null) 
		{
			l = new PeerLink();
			l.key = addr_parm;
			l.address = ipport_parm;
			l.builder.hi = hi_parm;
			l.builder.lo = lo_parm;

			l.lastTime = IdCodec.currentTimeMillis();
			l.state = 0;
			if (hi_parm != 0 && lo_parm != 0) {
				l.state = 2;
			}

			l.linkTime = l.lastTime;
			l.phase = 0;
			l.retries =0;

			if (ipport_parm != null) {
				l.phase = 2;
			}

			peers.put(l.key.index, l);

			Slot slot = new Slot();
			slot.kind = 3;
			slot.value = l;
			commandQueue.add(slot);
		}

		return l;
	}

	/**
	 * Allocates length slots of 1452 bytes each; for example, length 8 takes 8 × 1452 = 11616
	 * bytes.
	 */
	private static PacketPool createWindow(int id_parm, int length_parm)
	{

		PacketPool pw = new PacketPool();

		pw.id = id_parm;
	    pw.length = length_parm;
	    pw.offset = 0;
	    pw.slots = new byte[pw.length][1452];
	    pw.lengths = new int[pw.length];
	    
	    // -1 marks an empty slot; readSessionBuffer's NAK reports every slot still at -1 as
	    // missing.
	    for(int i = 0; i < pw.length; i++) pw.lengths[i] = -1;
		pw.limit = -1;
	    pw.used = 0;
	    
	    return pw;
	}
	
	/**
	 * Registers the session both in sessions and as a kind 2 slot, which runTask only uses to reap
	 * it after stage 100.
	 */
	static Connection createSession(int id_parm, int tunnel_id_parm, int tunnel_port_parm, int requesting_parm,
			PeerLink h, ServiceHandler u, byte[] bytes, int offset, int length, int count, LongToothAttachment attachment) {
		Connection sh;
		sh = new Connection();

		sh.id = id_parm;
		sh.tunnel.tunnelId = tunnel_id_parm;
	    sh.tunnel.tunnelPort = tunnel_port_parm;
	    sh.requesting = requesting_parm;
	    sh.stage = 0;
	    sh.channel = h;
	    sh.receiver = u;
	    
	    if(length > 0) 
	    {
	      sh.buffer = new byte[length];
	      IdCodec.safeArrayCopy(sh.buffer, 0, bytes, offset, length);
	    }
	    
	    sh.current = null;
	    sh.queue = null;
	    sh.window = null;
	    sh.stageTime = 0;
	    // Starts closed, so readSession returns -1 unless count below turns on a queue.
	    sh.closed = true;
	    sh.attachment = attachment;
	    sh.dataType = LongToothTunnel.LT_ARGUMENTS;
		sessions.put(sh.id, sh);

		Slot slot = new Slot();
		slot.kind = 2;
		slot.value = sh;

		commandQueue.add(slot);
		
		// 0xff selects chunk mode, smaller values a buffered window of that size
		int control = 0xff&count;
		// Only the low 8 bits of count matter: 0 leaves an arguments-only closed session, 1 to 254
		// give a stream window of that many slots, and 255 gives a datagram queue; for example,
		// count 0x108 gives control 8 and a stream.
		if (control > 0) {
			sh.closed = false;
	        sh.queue = new LinkedBlockingQueue<Datagram>();
	        if (control < 0xff) {
	          sh.dataType = LongToothTunnel.LT_STREAM;
	          sh.window = createWindow(0,control);
	          createWindow(1,control);
			}
	        else
	        {
	        	sh.dataType = LongToothTunnel.LT_DATAGRAM;
	        }
		}

		return sh;
	}

	/**
	 * Repeats createSession's buffer and mode setup on an existing session without registering it
	 * again.
	 */
	static void initSessionData(Connection sh, byte[] bytes, int offset, int length, int count) 
	{
	      if (length > 0) 
			{
				sh.buffer = new byte[length];
				IdCodec.safeArrayCopy(sh.buffer, 0, bytes, offset, length);
		  }
	      
			int control = 0xff&count;
			if (control > 0) 
			{
				sh.closed = false;
		        sh.queue = new LinkedBlockingQueue<Datagram>();
				if (control < 0xff) 
				{
					sh.dataType = LongToothTunnel.LT_STREAM;
					sh.window = createWindow(0,control);
					createWindow(1,control);
				}
		        else
		        {
		        	sh.dataType = LongToothTunnel.LT_DATAGRAM;
		        }
			}
		}
	
	  
	  


	static Connection findSession(int tunnel_id_parm) {
		return sessions.get(tunnel_id_parm);
	}

	static Connection removeSession(int tunnel_id_parm) {
		Connection sh = sessions.remove(tunnel_id_parm);
		return sh;
	}

	/**
	 * Same lookup as getStreamById, keyed by request id.
	 */
	static PendingRequest getStream(int source_parm) 
	{
		return streams.get(source_parm);
	}
	
	/**
	 * get stream by id
	 */
	static PendingRequest getStreamById(int stream_id_parm) {
		PendingRequest stream = streams.get(stream_id_parm);
		return stream;
	}
	
	/**
	 * Sets up the request's data mode and returns the window size that is sent with the request: 8
	 * for stream, -1 for datagram, 0 for arguments.
	 */
	static private int initStream(PendingRequest h, byte[] bytes,int offset,int count,int dataType,LongToothAttachment attachment) 
	{
		int inc = 0;
		h.attachment = attachment;

		if (count > 0) {
			h.payload = new byte[count];
			IdCodec.safeArrayCopy(h.payload, 0, bytes, 0, count);
		}

		h.done = false;
		
		if (dataType == LongToothTunnel.LT_STREAM) 
		{
			// buffered response
			h.response = new byte[11008];
			h.responseLength = 0;
			h.windowId = 0;

			h.previousWindow = createWindow(-1,8);
			h.window = createWindow(-1,8);
			inc = 8;
		}
		else if (dataType == LongToothTunnel.LT_DATAGRAM) 
		{
			inc = -1;
		}
		else
		{
			// Any other type falls back to arguments and is marked done, so writeStream rejects
			// later writes.
			h.done = true;
			dataType = LongToothTunnel.LT_ARGUMENTS;
		}

		h.dataType = dataType;
		h.windowSize = inc;
		return inc;
	}


	/**
	 * The request starts at stage 0, which runTask ignores, so it waits until connect or send sets
	 * stage 1 after initStream.
	 */
	static PendingRequest createStream(int service_request_id_parm, int tunnel_id_parm, int responding_parm, PeerLink p, String servicename) {
		PendingRequest h = new PendingRequest();

		h.requestId = service_request_id_parm;
		h.tunnelId = tunnel_id_parm;

		h.channel = p;
		h.service = servicename;
		
		h.responding = responding_parm;
		h.payload = null;
		h.stage =0;
		
		h.startTime =IdCodec.currentTimeMillis();

		h.dataType = LongToothTunnel.LT_ARGUMENTS;
		h.windowSize =0;
		h.response = null;
		h.responseLength = -1;
		h.done = true;
		h.windowId = -1;
		h.previousWindow = null;
		h.window = null;
		h.timestamp=0;
		h.attachment = null;
		streams.put(h.requestId, h);

		Slot slot = new Slot();
		slot.kind = 1;
		slot.value = h;

		commandQueue.add(slot);
		
		return h;
	}


	  /**
	   * Emits the failure event with the request's attachment and marks stage 100; runTask removes
	   * it once currentTime is over a second past timestamp, which is at once when timestamp is
	   * still 0.
	   */
	  private static void resetStream(int stream_id_parm, int failure_code_parm)
	  {
			PendingRequest h = getStreamById(stream_id_parm);

			if (h != null) {
				enqueueEvent(failure_code_parm, h.attachment, h.channel.key, null);
				h.stage = 100;// mark as destroyed
			}
		}
	  
	  /**
	   * The session leaves the map at once and gets the failure event; the stream is only marked,
	   * with no second event.
	   */
	  static void resetSessionAndStream(int stream_tid_parm,int session_id_parm,int failure_code_parm)
	  {
			Connection sh = removeSession(session_id_parm);

			if (sh != null) {
				enqueueEvent(failure_code_parm, sh.attachment, sh.channel.key, null);
				sh.stage=100;// mark as destroyed
			}

			PendingRequest h = getStreamById(stream_tid_parm);

			if (h != null) {
				h.stage = 100;// mark as destroyed
			}
		}
	  
		/**
		 * Each setter also restarts its own timer: linkTime for phase, lastTime for state,
		 * startTime for stage.
		 */
		private static void setPeerStage(PeerLink l, int phase){
			l.linkTime = IdCodec.currentTimeMillis ();
			l.phase = phase;
		}
		
		private static void setPeerMode(PeerLink l, int state){
			l.lastTime = IdCodec.currentTimeMillis ();
			l.state = state;
		}

		private static void setStreamStage(PendingRequest h, int e){
			h.startTime = IdCodec.currentTimeMillis ();
			h.stage = e;
		}

		
		/**
		 * Set by tick before each pass, so every timeout in one pass is measured against the same
		 * instant.
		 */
		private static long currentTime= 0;
		/**
		 * Advances one slot's state machine; returning 1 makes tick drop the slot.
		 */
		private static int runTask(Slot slot) {
			if (slot.kind == 1) { // pending request
				PendingRequest h = (PendingRequest) slot.value;
				if (h.stage == 100 && currentTime - h.timestamp > 1000) {
					streams.remove(h.requestId);
					return 1;
				}

				PeerLink l = h.channel;
				// Requests with responding 7 only keep peer discovery going and never advance
				// their own stage.
				if ((h.responding == 7)) {
					if ( l.phase == -1) {
						setPeerStage(l, 0);
					}
					return 0;
				}
				long timeout = currentTime - h.startTime;

				// Stage 1 restarts a failed discovery; since that leaves phase at 0, the stream
				// always moves to stage 3 on its first tick.
				if (h.stage == 1) {
					if (l.phase == -1) {
						setPeerStage(l, 0);
					}
					if (l.phase != -1) {
						setStreamStage(h, 3);
					}
				} else if (h.stage == 3) {
					
					// With no direct path found, the request falls back to stage 5 and the server
					// route; with phase 2 it is sent straight to l.address and waits in stage 4.
					if (l.phase == -1) {
						setStreamStage(h, 5);
					}
					else if(l.phase == 2)
					{
						setStreamStage(h, 4);
						if (h.responding == 0) {
		                 	PacketBuilder.sendServiceRequest(null,packetSender,l.key, l.builder, localAddr, localEndpoint, h.requestId, h.service, h.payload, h.windowSize, h.dataType, l.address);
						}
						else
						{
		                 	PacketBuilder.sendDatagram(null,packetSender, l.builder, localEndpoint, h.requestId, 0, h.payload, h.windowSize, l.address);
						}
					}
				} else if (h.stage == 4) {
					// A direct send gets 200 ms when the peer is ready (state 2), otherwise 1000
					// ms, before falling back to stage 5.
					if (timeout > ((l.state == 2) ? 200 : 1000)) {
						setStreamStage(h, 5);
					}
				} else if (h.stage == 5) {
					// Stage 5 sends with a null destination once the peer is ready, or fails with
					// UNREACHABLE when the lookup has timed out.
					if (l.state == 2) { // ready
						h.sentCount = 0;
						setStreamStage(h, 6);
						if (h.responding == 0) {
		                 	PacketBuilder.sendServiceRequest(null,packetSender,l.key, l.builder, localAddr, localEndpoint, h.requestId, h.service, h.payload, h.windowSize, h.dataType, null);
						} else {
		                 	PacketBuilder.sendDatagram(null,packetSender, l.builder, localEndpoint, h.requestId, 0, h.payload, h.windowSize, null);
						}
					} else if (l.state == -1) { // timeout
						if (h.responding == 0) {
							resetSessionAndStream(h.requestId, h.tunnelId, LongToothEvent.EVENT_LONGTOOTH_UNREACHABLE);
						} else {
							resetStream(h.requestId, LongToothEvent.EVENT_LONGTOOTH_UNREACHABLE);
						}
					}
				} else if (h.stage == 6) {
					// Resends each second; re-entering stage 6 restarts the timer, and after the
					// 16th resend (sentCount 16) the request fails with TIMEOUT, about 16 seconds
					// in.
					if (timeout > 1000) {
						setStreamStage(h, 6);
						++h.sentCount;
						if (h.responding == 0) {
		                 	PacketBuilder.sendServiceRequest(null,packetSender,l.key, l.builder, localAddr, localEndpoint, h.requestId, h.service, h.payload, h.windowSize, h.dataType, null);
			                host.logMessage(String.format("%d LT_DATASOURCE_LTX_TRY.REQUEST %d to %s",timeout,h.sentCount,IdCodec.formatDottedId(l.key)));
						} else {
		                 	PacketBuilder.sendDatagram(null,packetSender, l.builder, localEndpoint, h.requestId, 0, h.payload, h.windowSize, null);
			                host.logMessage(String.format("%d LT_DATASOURCE_LTX_TRY.RESPONSE %d to %s",timeout,h.sentCount,IdCodec.formatDottedId(l.key)));
						}
						if (h.sentCount > 15) {
							if (h.responding == 0) {
								resetSessionAndStream(h.requestId, h.tunnelId, LongToothEvent.EVENT_LONGTOOTH_TIMEOUT);
							} else {
								resetStream(h.requestId, LongToothEvent.EVENT_LONGTOOTH_TIMEOUT);
							}
						}
					}
				}
			} else if (slot.kind == 2) { // session
				Connection sh = (Connection) slot.value;
				// Sessions closed by closeSession are reaped a second later; those reset by
				// resetSessionAndStream keep stageTime 0 and go on the next tick.
				if (sh.stage == 100 && currentTime - sh.stageTime > 1000) {
					return 1;
				}
			} else if (slot.kind == 3) { // peer
				// Peer slots never return 1, so a PeerLink stays in commandQueue for good.
				PeerLink l = (PeerLink) slot.value;
				
				// Server lookup needs both endpoint halves; until then the peer is marked not
				// found (state -1).
				if(localEndpoint.hi != 0 && localEndpoint.lo != 0 ){
					long timeout = currentTime- l.lastTime;

					// State 0 means new, 1 waiting for a reply (given up after 30 s), 2 ready, and
					// -1 not found (retried after 1 s).
					if ((l.state == 0) || (l.state == -1 && timeout > 1000)) { // a peer not found stays so for a second
						setPeerMode(l, 1);
						PacketBuilder pb = new PacketBuilder();
						pb.hi = localEndpoint.hi;
						// 33 bytes: the 21-byte header plus the 12-byte target peer key written at
						// offset 21.
						byte[] s = PacketBuilder.buildHeader(33, pb, localEndpoint, 0, (byte)2, (byte)2, (byte)1);
						IdCodec.writePeerKey(l.key, s, 21);
						packetSender.send(null,0,s,0,33,null);
					} else if (l.state == 1) { // waiting for reply
						if (timeout > 30000) {
							setPeerMode(l, -1);
						}
					}
				} else {
					setPeerMode(l, -1);
				}

				// Phase 0 means probe now, 1 waiting for a probe reply, 2 found, and -1 not found.
				long timeout = currentTime- l.linkTime;
				if (l.phase == 0) { // request address
					setPeerStage(l, 1);
					if(l.address != null)
					{
						PacketBuilder.sendProbe(null, packetSender, l.key, IdCodec.currentTimeMillis(), l.key.index, (byte)2, l.address);
						host.logMessage(String.format("%d LTPEER_LTP_INIT.LTPEER_LTP_FINDING",IdCodec.currentTimeMillis()));
					}
					else
					{
						// probe ports 30500-30599 of every local address
						List<InetAddress> addresses = host.getLocalAddresses();
		                // Each round sends 100 probes for every local address.
		                for(InetAddress address000 : addresses) 
		                {
		    				for(int i=0;i<100;i++) 
		    				{
		    					try
		    					{
			                		InetSocketAddress address= new InetSocketAddress(address000,30500+i);
			                        PacketBuilder.sendProbe(null, packetSender, l.key, IdCodec.currentTimeMillis(), l.key.index, (byte)2,address);
			                		host.logMessage(String.format("%d LTPEER_LTP_INIT.LTPEER_LTP_FINDING",IdCodec.currentTimeMillis()));
		    					}
		        				catch(Exception e){e.printStackTrace();}
		    				} 
		                }
					}
				} else if (l.phase == 1) {
					// With no reply after 50 ms, the link goes back to phase 0 to probe again, up
					// to 5 retries when ready and 20 otherwise; then the address is dropped and
					// the phase becomes -1.
					if (timeout > 50) {
						if (l.retries < ((l.state == 2) ? 5 : 20)) {
							setPeerStage(l, 0);
							++l.retries;
							host.logMessage(String.format("%d LTPEER_LTP_FINDING.LTPEER_LTP_INIT",IdCodec.currentTimeMillis()));
						} else {
							setPeerStage(l, -1);
							l.retries=0;
							l.address = null;
							host.logMessage(String.format("%d LTPEER_LTP_FINDING.LTPEER_LTP_NOT_FOUND",IdCodec.currentTimeMillis()));
						}
					}
				} else if (l.phase == 2) {
					// A found path is probed again after 3 seconds to keep it confirmed.
					if (timeout > 3000) {
						setPeerStage(l, 0);
						host.logMessage(String.format("%d LTPEER_LTP_FOUND.LTPEER_LTP_INIT",IdCodec.currentTimeMillis()));
					}
				}
			}
			return 0;
		}

	  
	  static void tick(long time_parm)
	  {
	    currentTime = time_parm;

		    // The iterator is weakly consistent: slots added during the pass may or may not be
		    // seen, and it.remove is supported.
		    Iterator<Slot> it = commandQueue.iterator(); 
		    
		    while( it.hasNext() ) {  
		        Slot slot = it.next();
		        if(runTask(slot) == 1)
		        {
		        	it.remove();
		        }
		    } 
		}

	static void logMessage(String message) {
		host.logMessage(message);
	}

	/**
	 * entry function, program start from here
	 */
	static int start(int devid, int appid, String appkey,
					  DeviceInfo device, LongToothEventHandler handler
					  ) {
		// The same message is printed when the reason is an earlier successful start.
		if (handler == null || eventHandler != null) {//can be initialized only once
			System.out.println("lt_event_handler is null");
			return -1;
		}

		int status = -1;
		String machine_id = device.getMachineId();
		if(devid == 0)	System.out.println("devid is 0");
		if(appid==0)System.out.println("appid is 0");
		if(appkey==null)System.out.println("appkey is null");
		if(machine_id==null)System.out.println("machineid is null");
		if (localAddr.devid != 0) {
			logMessage("_ltid.devId is " + localAddr.devid);
		}

		if (devid != 0 && appid != 0 && appkey != null && machine_id != null && localAddr.devid == 0) {
			int mid_length = machine_id.length();
			// The machine id must be longer than 7 characters and hash to a nonzero value.
			if (mid_length > 7) {
				// String.hashCode is fixed by the Java spec, so the same machine id gives the same
				// nonce and instid on every run.
				int value = machine_id.hashCode();
				if (value != 0) {//legal machine id
					if (mid_length > 0) {
						nonce = value;//get the nonce value
						localAddr.devid = devid;
						localAddr.appid = appid;
						localAddr.instid = value;//get the instid

						// index is computed only after all three fields are set, because peer maps
						// are keyed on it.
						localAddr.index = IdCodec.peerKeyHash(localAddr);

						// Handler and host are set before the threads start, so the dispatcher and
						// ticks see them.
						eventHandler = handler;
						host=device;
						// run trackers
						LongToothSocket.startThreads();
						Thread clockUpdater = new Thread(new ClockUpdater(),"#6");
						clockUpdater.start();
						Thread eventDispatcher = new Thread(new EventDispatcher(),"#7");
						eventDispatcher.start();

						// Queued after the threads start and delivered by EventDispatcher.
						enqueueEvent(LongToothEvent.EVENT_LONGTOOTH_STARTED, null, localAddr, null);

						status = 0;
					}
				}
			} else if (machine_id != null) {
				System.out.println("machineid.length<=7, [" + machine_id + "]");
			}
		}
		return status;

	}

	/**
	 * Replaces any earlier handler under the same name; a null handler removes the entry.
	 */
	static void registerService(String service_name, LongToothServiceRequestHandler handler) {
		if (service_name != null && handler != null) {// avoid null pointer
			if (serviceHandlers.containsKey(service_name)) {
				serviceHandlers.remove(service_name);
			}
			ServiceRequestHandler u = new ServiceRequestHandler(service_name, handler);
			serviceHandlers.put(u.getServiceName(), u);
		} else if (handler == null) {
			if (serviceHandlers.containsKey(service_name)) {
				serviceHandlers.remove(service_name);
			}
		}
	}

	static LongToothServiceRequestHandler getServiceRequestHandler(String service_name) {
		LongToothServiceRequestHandler handler = null;
		ServiceRequestHandler u;
		// The cast holds because registerService only stores ServiceRequestHandler entries.
		if (service_name != null && ( u = (ServiceRequestHandler) serviceHandlers.get(service_name)) != null) {
			handler = u.getRequestHandler();
		}
		return handler;
	}

	static LongToothTunnel connect(String ltid, String servicename, int dataType,
								   byte[] bytes, int length, LongToothAttachment attachment, LongToothServiceResponseHandler responseHandler) {
		if (peers == null || ltid == null || servicename == null || responseHandler == null) {
			// avoid null pointer
			return null;
		}
		// Any zero field in the parsed id rejects the call and returns null.
		PeerKey peerKey = IdCodec.parseDottedId(ltid);
		if (peerKey == null || peerKey.devid == 0 || peerKey.appid == 0 || peerKey.instid == 0) {
			return null;
		}
		PeerLink l = getOrCreatePeer(peerKey, 0, 0, null);

		// For example, counter 12345 keys the request in streams and becomes the tunnel port,
		// while -12345 keys the session and becomes the tunnel id; readSession and writeStream
		// later use these to look each one up.
		int counter_id = IdCodec.nextRandomInt();
		int request_id = -counter_id;
		PendingRequest h = createStream(counter_id, request_id, 0, l, servicename);
		initStream(h, bytes, 0, length, dataType, attachment);

		// The slot was queued in createStream and tick runs on another thread, so stage 1 is set
		// only after initStream finishes.
		h.startTime = IdCodec.currentTimeMillis();
		h.stage = 1;
		ServiceHandler request_handler = new ServiceResponseHandler(servicename, responseHandler);
		// The session has count 0, so it stays closed for reads until initSessionData sets it up.
		Connection sh_2 = createSession(request_id, request_id, counter_id, 1, l,request_handler,null,0,0,0,attachment);
		
		
		return sh_2.tunnel;
	}

		/**
		 * Only a responding request (responding 1) still at stage 0 can be started; it then
		 * follows the same stage path as connect. Returns 0 or -1.
		 */
		static int send(LongToothTunnel stream_tid_parm, int dataType, byte[] bytes, int length, LongToothAttachment attachment) {
			PendingRequest h;
			if(!(stream_tid_parm instanceof LongToothTunnelImpl))
			{
				return -1;
			}
			
			int tunnel_port = ((LongToothTunnelImpl)stream_tid_parm).tunnelPort;
			
			if( (h = streams.get(tunnel_port)) != null &&  h.responding == 1 && h.stage == 0) {
						initStream(h, bytes, 0, length, dataType, attachment);
						h.startTime =IdCodec.currentTimeMillis();
						h.stage = 1;
					} else {
						return -1;
					}	
		return 0;
	}

	/**
	 * Removes the session, marks it stage 100 with stageTime so its slot is reaped a second later,
	 * and sends a 21-byte header-only packet (type bytes 8,1,1) to the peer.
	 */
	private static void closeSession(Connection f)  
	{
		removeSession(f.id);
		f.stage = 100;// mark as destroyed
		f.stageTime = IdCodec.currentTimeMillis();
		f.closed = true;
		int length = 21;
		byte[] bf = PacketBuilder.buildHeader(length, f.channel.builder, localEndpoint, f.id, (byte)8, (byte)1, (byte)1);
		packetSender.send(null,0,bf,0,length,f.channel.address);
}

	/**
	 * Drains leftover bytes from f.current first, then polls the queue in 1-second waits. Returns
	 * count when the buffer fills, the bytes so far on timeout (after sending a NAK) or on the end
	 * marker (after closing). For example, count 100 with 30 left over, then a 120-byte datagram:
	 * 30 + 70 copied, 50 kept as current, returns 100.
	 */
	private static int readSessionBuffer(Connection f, byte[] bytes, int offset, int count) {
		if (count < 0 || bytes == null || offset < 0) {// illegal parameter
			closeSession(f);
			return -1;
		}

		int read = 0;
		Datagram t = f.current;
		if (t != null) {
			byte[] payload = t.data;
			int offset_000 = t.offset;
			int payload_len = t.length;
			// The buffer fills inside the leftover, so the rest stays in f.current for the next
			// call.
			if (payload_len > count) {// input buffer over flow
				IdCodec.safeArrayCopy(bytes, offset, payload, offset_000, count);
				t.offset += count;
				t.length -= count;
				return count;
			} else {// merge current element
				IdCodec.safeArrayCopy(bytes, offset, payload, offset_000, payload_len);
				read += payload_len;

				f.current = null;
			}
		}
		// get data chunk
		LinkedBlockingQueue<Datagram> queue = f.queue;
		while (queue != null) {
			try {
				t = f.queue.poll(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				t = null; // the datagram in t was read already
				e.printStackTrace();
			}
			if (t == null) {
				// timeout, send NAK for missing packets
				PeerLink l = f.channel;
				PacketPool pw = f.window;
				int len;
				// One byte per window slot, 1 where the slot is still empty; a 4-slot window with
				// slots 0 and 2 filled gives 0,1,0,1.
				byte[] nak = new byte[len = pw.length];
				for (int i = 0; i < len; i++) {
					if(pw.lengths[i] == -1)
					{
						nak[i] = 1;
					}
					else
					{
						nak[i] = 0;
					}
				}
				PacketBuilder.sendStreamData(null, packetSender, l.builder, localEndpoint, f.id, pw.id, nak, len,l.address);

				return read;
			} else if (t.length == -1) {// end of tunnel
				closeSession(f);
				return read;
			} else {// has data
				byte[] producingData = t.data;
				int ts = t.offset;
				int deltal = t.length;
				int consumingData = count - read;
				if (deltal > consumingData) {// input buffer over flow
					IdCodec.safeArrayCopy(bytes, offset + read, producingData, ts, consumingData);
					t.offset += consumingData;
					t.length -= consumingData;
					f.current = t;
					return count;
				} else {// merge current element
					IdCodec.safeArrayCopy(bytes, offset + read, producingData, ts, deltal);
					read += deltal;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns one datagram per call, cut to count bytes; bytes beyond count are not kept. A
	 * 1-second timeout or an interrupt returns 0, and an empty datagram closes the session and
	 * returns -1.
	 */
	private static int readSessionChunk(Connection sh, byte[] bytes, int offset, int count) {
		if (count < 0 || bytes == null) {// illegal parameter
			closeSession(sh);
			return -1;
		}

		Datagram t = null;
		if (sh.queue != null) {
			try {
				t = sh.queue.poll(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (t != null) {
				int read = -1;
				if (t.length > 0) {
					byte[] producingData = t.data;
					read = (t.length > count) ? count : t.length;
					IdCodec.safeArrayCopy(bytes, offset, producingData, t.offset, read);
				} else {
					closeSession(sh);
				}
				return read;
			} else {
				return 0;
			}
		} else {
			return -1;
		}
	}

	  /**
	   * Chooses the reader by session mode; arguments-only and closed sessions return -1.
	   */
	  static int readSession(LongToothTunnelImpl stream_tid_parm, byte[] buffer, int offset, int read)
	  {
		
		Connection sh_0 = null;
		
		if(sessions == null)
		{
			return -1;
		}

		sh_0 =  sessions.get(stream_tid_parm.tunnelId);

				if (sh_0 != null) {// readable
					if (!sh_0.closed) {
						if (sh_0.dataType == LongToothTunnel.LT_DATAGRAM) {
							return readSessionChunk(sh_0, buffer, offset, read);
						}
						else if (sh_0.dataType == LongToothTunnel.LT_STREAM) {
							return readSessionBuffer(sh_0, buffer, offset, read);
						}
					} else {
						return -1;
					}
				} else {
					return -1;
				}

			return -1;
	}
	
	/**
	 * Appends to the 11008-byte response buffer under h.lock. When the buffer is full it waits up
	 * to a second on h.ready and tries once more, so it may return 0. A negative count marks the
	 * request done.
	 */
	private static int writeStreamBuffer(PendingRequest h, byte[] bytes, int offset, int count) 
	{
		if ((h.responding == 0 || h.responding == 1) && h.stage > 0) {
			int read = 0;
			h.lock.lock();
			if (h.done == true) {
				read = -1;
			} else if (count > 0 && bytes != null) {
				// For example, responseLength 11000 and count 20 leave posi 8, so 8 bytes are
				// copied and 8 is returned.
				int posi = 11008 - h.responseLength;

				if (posi > 0 ) {
					if (posi > count) {
						IdCodec.safeArrayCopy(h.response, h.responseLength, bytes, offset, count);
						h.responseLength+=count;
						read = count;
					} else {
						IdCodec.safeArrayCopy(h.response, h.responseLength, bytes, offset, posi);
						h.responseLength+=posi;						
						read = posi;
					}
				} else {
					// buffer full, wait up to one second for room
					long timeout = TimeUnit.SECONDS.toNanos(1);
					try
					{
						timeout = h.ready.awaitNanos(timeout);
					}
					catch(InterruptedException ie)
					{
						ie.printStackTrace();
					}
					posi = 11008 - h.responseLength;
					if (posi > 0 ) {
							if (posi > count) {
								IdCodec.safeArrayCopy(h.response, h.responseLength, bytes, offset, count);
								h.responseLength+=count;
								read = count;
							} else {
								IdCodec.safeArrayCopy(h.response, h.responseLength, bytes, offset, posi);
								h.responseLength+=posi;						
								read = posi;
							}
					}
				}
				// timestamp dates the last write; runTask waits a second past it before dropping a
				// stage-100 request.
				h.timestamp = IdCodec.currentTimeMillis();
			} else if (count < 0) {// local breakable
				h.done = true;
				read = -1;
			}
			h.lock.unlock();
			return read;
		}
		else {
			return 0;
		}
	}

	static int writeStream(LongToothTunnelImpl stream_tid_parm, byte[] buffer, int offset, int read) 
	{
		PendingRequest h = null;
		
		if(streams == null)
		{
			return -1;
		}
		
		// Looked up by tunnelPort, the request id, unlike readSession, which uses tunnelId.
		h = streams.get(stream_tid_parm.tunnelPort);
		
		if (h != null) {
					if (!h.done) {// readable
						if (h.dataType == LongToothTunnel.LT_STREAM) {
							return writeStreamBuffer( h, buffer, offset, read);
						} else if (h.dataType == LongToothTunnel.LT_DATAGRAM) {
							int posi_000 = read;
							int offset_000 = offset;
							byte[] bytes = buffer;
							int sequence = 0;

							PendingRequest h_000 = h;
								// Before stage 7 nothing is sent and 0 is returned, so the caller
								// must retry.
								if (h_000.stage < 7) {
									return 0;
								}
								PeerLink l = h_000.channel;
								if (posi_000 > 0 && bytes != null) {
									// split into segments of at most 1376 bytes
									while (posi_000 > 1376) {
										PacketBuilder.sendPayload(null,packetSender, l.builder, localEndpoint,
												h_000.requestId, bytes, offset_000 + sequence,
												1376,l.address);
										posi_000 = posi_000 - 1376;
										sequence += 1376;
									}
									if (posi_000 > 0) {
										PacketBuilder.sendPayload(null,packetSender, l.builder, localEndpoint,
												h_000.requestId, bytes, offset_000 + sequence, posi_000,l.address);
									}
									return posi_000 + sequence;
								} else {
									// An empty or null write sends an empty payload to end the
									// stream, then marks the request done at stage 100 so runTask
									// removes it.
									PacketBuilder.sendPayload(null,packetSender, l.builder, localEndpoint,
											h_000.requestId, null, 0, 0,l.address);
									h_000.done = true;//destroy this session in timer.
									h_000.lock.lock();
									h_000.done = true;
									setStreamStage(h_000, 100);
									h_000.lock.unlock();
									return -1;
								}
						}
					}
				else
				{
					return -1;
				}
		} 
		else
		{
			return -1;
		}

		return -1;
	}

	private static long lastBroadcast = 0;
	/**
	 * send a piece of bytes to ports 30500-30599 of every local address, at most once a second
	 */
	static int sendBroadcast(String keyword, byte[] bytes,int length)
	{
		int rtcode = -1;

		int keywordLength = (keyword != null) ? keyword.length() : 0;
		long current_time = IdCodec.currentTimeMillis();

		// length below 1025 caps the payload at 1024 bytes, a 1057-byte packet.
		if(eventHandler != null && keyword != null && keywordLength > 0 && length < 1025 && (current_time-lastBroadcast) > 1000)
		{
			lastBroadcast = current_time;//1 second limit broadcast call
			try
			{
				rtcode = 0;

				List<InetAddress> addresses = host.getLocalAddresses();
				
			    for(InetAddress address000 : addresses) 
			    {
					for(int i=0;i<100;i++)
					{
						InetSocketAddress address= new InetSocketAddress(address000,30500+i);
						int keywordHash = IdCodec.hashBytes(keyword.getBytes(), 0, keywordLength);
						
						// 33 = 21-byte header plus the 12-byte local peer key at offset 21; the
						// payload follows at 33.
						int packet_len = length + 33;
						PacketBuilder pb = new PacketBuilder();
						// A blank PacketBuilder fills both endpoint arguments, and the keyword
						// hash takes the id slot.
						byte[] buf2 = PacketBuilder.buildHeader(packet_len, pb, pb, 
								keywordHash, (byte)9, (byte)4, (byte)1);
						IdCodec.writePeerKey(localAddr, buf2, 21);
						IdCodec.safeArrayCopy(buf2, 33, bytes, 0, length);
						packetSender.send(null, 0, buf2, 0, packet_len, address);
					}
			    }
			}
			catch(Exception e)
			{
				rtcode = -1;
				e.printStackTrace();
			}
		}
		return rtcode;
	}

	/**
	 * Decodes hex into half as many bytes, then reads tunnelId at byte offset 1 and tunnelPort at
	 * offset 5; byte 0 is not read.
	 */
	static LongToothTunnel decodeTunnel(String token) {
		byte[] buf000 = new byte[token.length() / 2];
		IdCodec.hexToBytes(token, buf000);
		LongToothTunnelImpl result = new LongToothTunnelImpl();
		result.tunnelId = IdCodec.readIntLE(buf000, 1);
		result.tunnelPort = IdCodec.readIntLE(buf000, 5);
		return result;
	}
	
	

}
