/*
 * Stand-in for the LongTooth register server, which can't be had here: a small working replacement
 * written from what the library sends and reads. It hands out endpoints, remembers the peers that
 * registered, answers lookups and keepalives, and relays packets between peers. Digests are not
 * checked (that would be a sign-in service). It listens on 127.0.0.1 only.
 *
 * Run by itself: java stubs/RegisterServer.java [port]   (default port 53199)
 */
package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class RegisterServer implements Runnable, Closeable {
	/** The hi part of every endpoint that this server hands out; lo tells its peers apart. */
	private static final int HI = 1;

	private static final class Peer {
		OutputStream out;
		byte[] key;
	}

	private final ServerSocket server;
	private final AtomicInteger nextTicket = new AtomicInteger(1);
	private final AtomicInteger nextLo = new AtomicInteger(1);
	/** Peer keys learnt from peer requests, by the ticket handed out with the probe reply. */
	private final Map<Integer, byte[]> keys = new ConcurrentHashMap<Integer, byte[]>();
	/** Registered peers by the lo part of their endpoint. */
	private final Map<Integer, Peer> peers = new ConcurrentHashMap<Integer, Peer>();

	public RegisterServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int port() {
		return server.getLocalPort();
	}

	@Override
	public void run() {
		try {
			while (true) {
				final Socket socket = server.accept();
				new Thread(new Runnable() {
					public void run() { serve(socket); }
				}, "register-" + socket.getPort()).start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void serve(Socket socket) {
		Peer me = new Peer();
		int myLo = 0;
		try {
			me.out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				// a 2-byte little-endian length that excludes itself, then the packet
				int n = in.readUnsignedByte() | in.readUnsignedByte() << 8;
				byte[] p = new byte[n + 2];
				p[0] = (byte) n;
				p[1] = (byte) (n >> 8);
				in.readFully(p, 2, n);
				if (p.length < 21)
					continue;
				int type = p[18], cmd = p[19];
				if (type == 1 && cmd == 1) { // probe: hand out a ticket and our hi
					byte[] r = frame(29, 1, -1, 2);
					putInt(r, 21, nextTicket.getAndIncrement());
					putInt(r, 25, HI);
					send(me.out, r);
				} else if (type == 1 && cmd == 2) { // peer key: keep it, name the server to register with
					int[] at = values(p, 21);
					int ticket = getInt(p, at[0]);
					int[] inner = values(p, at[3]);
					keys.put(ticket, Arrays.copyOfRange(p, inner[0], inner[0] + 12));
					byte[] a = socket.getLocalAddress().getAddress();
					send(me.out, tlv(1, -2, 2, ticket, getInt(p, at[1]), getInt(a, 0), socket.getLocalPort()));
				} else if (type == 2 && cmd == 1) { // register
					int[] at = values(p, 21);
					int ticket = getInt(p, at[1]);
					byte[] key = keys.get(ticket);
					if (key == null)
						continue;
					me.key = key;
					myLo = getInt(p, at[2]);
					if (myLo == 0)
						myLo = nextLo.getAndIncrement();
					peers.put(myLo, me);
					send(me.out, tlv(2, -1, 2, ticket, myLo, getInt(key, 8)));
				} else if (type == 2 && cmd == 2) { // lookup by peer key
					byte[] key = Arrays.copyOfRange(p, 21, 33);
					int found = 0;
					for (Map.Entry<Integer, Peer> e : peers.entrySet())
						if (Arrays.equals(e.getValue().key, key))
							found = e.getKey();
					byte[] r = found != 0 ? frame(33, 2, -2, 1) : frame(33, 127, 2, 1);
					System.arraycopy(key, 0, r, 21, 12);
					if (found != 0)
						putEndpoint(r, 8, found);
					send(me.out, r);
				} else if (type == 2 && cmd == 3) { // keepalive
					send(me.out, frame(21, 2, -3, 1));
				} else { // relay by the destination endpoint in bytes 2..7
					Peer to = peers.get((int) (getLong48(p, 2) >>> 28) & 0xFFFFF);
					if (to != null) {
						send(to.out, p);
					} else {
						byte[] r = frame(23, 127, 3, 1);
						System.arraycopy(p, 14, r, 14, 4);
						r[21] = (byte) type;
						r[22] = (byte) cmd;
						send(me.out, r);
					}
				}
			}
		} catch (IOException e) {
			// the peer went away
		} finally {
			if (myLo != 0)
				peers.remove(myLo, me);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static void send(OutputStream out, byte[] packet) throws IOException {
		synchronized (out) {
			out.write(packet);
			out.flush();
		}
	}

	private static byte[] frame(int length, int type, int cmd, int opt) {
		byte[] r = new byte[length];
		r[0] = (byte) (length - 2);
		r[1] = (byte) ((length - 2) >> 8);
		r[18] = (byte) type;
		r[19] = (byte) cmd;
		r[20] = (byte) opt;
		return r;
	}

	/** A packet whose body is a TLV list of ints: marker, count, data length, elements, count. */
	private static byte[] tlv(int type, int cmd, int opt, int... ints) {
		byte[] r = frame(21 + 13 + 5 * ints.length, type, cmd, opt);
		r[21] = 1;
		putInt(r, 22, ints.length);
		putInt(r, 26, 5 * ints.length);
		for (int i = 0; i < ints.length; i++) {
			r[30 + 5 * i] = 1;
			putInt(r, 31 + 5 * i, ints[i]);
		}
		putInt(r, 30 + 5 * ints.length, ints.length);
		return r;
	}

	/** Offsets of the element values of the TLV list at pos. */
	private static int[] values(byte[] b, int pos) {
		int[] at = new int[getInt(b, pos + 1)];
		int p = pos + 9;
		for (int i = 0; i < at.length; i++) {
			int t = b[p++];
			int len = t == 1 ? 4 : t == 2 ? 8 : t == 3 ? 1 : getInt(b, p);
			if (t == 4 || t == 5)
				p += 4;
			at[i] = p;
			p += len;
		}
		return at;
	}

	private static int getInt(byte[] b, int pos) {
		return (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8 | (b[pos + 2] & 0xFF) << 16 | b[pos + 3] << 24;
	}

	private static long getLong48(byte[] b, int pos) {
		return (getInt(b, pos) & 0xFFFFFFFFL) | (long) (b[pos + 4] & 0xFF) << 32 | (long) (b[pos + 5] & 0xFF) << 40;
	}

	private static void putInt(byte[] b, int pos, int v) {
		for (int i = 0; i < 4; i++)
			b[pos + i] = (byte) (v >> (8 * i));
	}

	/** An endpoint: hi in bits 0..27, lo in bits 28..47, little-endian in 6 bytes. */
	private static void putEndpoint(byte[] b, int pos, int lo) {
		long v = (long) lo << 28 | HI;
		for (int i = 0; i < 6; i++)
			b[pos + i] = (byte) (v >> (8 * i));
	}

	public static void main(String[] args) throws IOException {
		RegisterServer server = new RegisterServer(args.length > 0 ? Integer.parseInt(args[0]) : 53199);
		System.out.println("register server stand-in on 127.0.0.1:" + server.port());
		server.run();
	}
}
