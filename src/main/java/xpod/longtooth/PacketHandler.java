/*
 * Decodes each received LongTooth datagram by message type and action code and acts on it: opening
 * sessions for incoming service requests, acknowledging handshakes, reassembling windowed
 * fragments into a session's queue, serving fragment windows from a stream's response buffer, and
 * updating peer records. Session and stream state lives in LongToothCore and is looked up by the
 * id most packets carry at byte 14, while every reply goes out through one shared DirectSender.
 * Reassembled data reaches the service through a Connection's queue, and the service callback runs
 * on a new SendTask thread, so user code does not run on the receive path.
 */
package xpod.longtooth;

import java.net.SocketAddress;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Dispatches incoming LongTooth packets to session/peer/stream logic.
 */
final class PacketHandler {
    /**
     * Shared by every reply; it ignores its first argument, which is why callers pass null.
     */
    private static DirectSender sender = new DirectSender();

    /**
     * Opens a server-side session for an incoming service request, proceeding only when the
     * encrypt byte is 1 and length lies between 55 and the buffer size. Offsets: source and
     * destination references at 2 and 8, token at 14, peer key at 33, stream id at 45, ack count
     * at 53, name length at 54, name from 55.
     */
    private static void handleConnectRequest(byte[] payload, int length, SocketAddress address) {
        PeerKey peer = IdCodec.readPeerKey(payload, 33);
        PacketBuilder srcBuilder = IdCodec.readCompactRef(payload, 2);
        PacketBuilder dstBuilder = IdCodec.readCompactRef(payload, 8);
        int token = IdCodec.readIntLE(payload, 14);
        int streamId = IdCodec.readIntLE(payload, 45);
        int encrypt = payload[20];
        if (encrypt != 1) {
            return;
        }
        if (length < 55 || length > payload.length) {
            return;
        }
        String serviceName;
        int serviceNameLen = payload[54] & 255;
        int requestBodyOffset = 55 + serviceNameLen;
        // The 4 bytes after the name are skipped: with name length 5 and length 100,
        // requestBodyOffset is 60, the body starts at 64 and requestBodyLen is 36, ending exactly
        // at length; a negative result means the packet is too short.
        int requestBodyLen = length - requestBodyOffset - 4;
        if (requestBodyLen < 0) {
            return;
        }
        serviceName = new String(payload, 55, serviceNameLen);
        int ackCount = payload[53] & 255;
        ServiceHandler serviceHandler = LongToothCore.findService(serviceName);
        if (serviceHandler != null) {
            Connection connection = LongToothCore.findSession(token);
            // Only a token with no live session starts one, so a repeated request gets neither a
            // second ack nor a second callback.
            if (connection == null) {
                // The header swaps the two references read from the request so the ack travels
                // back; type 4 action -1 is what the requester's markConnected handles.
                sender.send(
                        null,
                        0,
                        PacketBuilder.buildHeader(21, dstBuilder, srcBuilder, token, (byte) 4, (byte) -1, (byte) 1),
                        0,
                        21,
                        address
                );
                PeerLink peerLink = LongToothCore.getOrCreatePeer(peer, dstBuilder.hi, dstBuilder.lo, address);
                connection = LongToothCore.createSession(token, token, streamId, 0, peerLink, serviceHandler, payload, requestBodyOffset + 4, requestBodyLen, ackCount, null);
                LongToothCore.createStream(streamId, token, 1, peerLink, serviceHandler.getServiceName());
                // An ack count of 1 to 254 asks the requester for window 0 with every slot marked
                // wanted; 0 and 255 send no request.
                if (ackCount > 0 && ackCount < 255) {
                    byte[] mask = new byte[ackCount];
                    for (int i = 0; i < ackCount; ++i) {
                        mask[i] = 1;
                    }

                    PacketBuilder.sendStreamData(null, sender, dstBuilder, srcBuilder, token, 0, mask, ackCount, address);
                }
                (new Thread(new PacketHandler.SendTask(connection), "#100")).start();
            }
        } else {
            // Unknown service: reply with the service name
            byte[] nameBytes = serviceName.getBytes();
            // Type 127 action 4 carries the service name after the 21-byte header; the requester
            // maps it to EVENT_SERVICE_NOT_EXIST via resetSessionAndStream.
            byte[] packet = PacketBuilder.buildHeader(21 + serviceNameLen, dstBuilder, srcBuilder, streamId, (byte) 127, (byte) 4, (byte) 1);
            IdCodec.safeArrayCopy(packet, 21, nameBytes, 0, serviceNameLen);
            sender.send(null, 0, packet, 0, 21 + serviceNameLen, address);
        }
    }

    /**
     * Handles the reply to a request this side sent, only while requesting is 1: it acknowledges
     * with type 4 action -2, hands the data from byte 30 and the fragment count at byte 25 to the
     * session, asks for window 0 when that count is 1 to 254, and runs the response callback on
     * its own thread.
     */
    private static void handleResponse(Connection connection, byte[] data, int length, SocketAddress address) {
        if (connection != null && length >= 30 && length <= data.length) {
            if (connection.requesting == 1) {
                PeerLink peer = connection.channel;
                sender.send(null, 0, PacketBuilder.buildHeader(21, peer.builder, LongToothCore.getLocalEndpoint(), connection.id, (byte) 4, (byte) -2, (byte) 1), 0, 21, address);
                int payloadLen = length - 30;
                int fragmentCount = data[25] & 255;
                LongToothCore.initSessionData(connection, data, 30, payloadLen, fragmentCount);
                if (fragmentCount > 0 && fragmentCount < 255) {
                    byte[] mask = new byte[fragmentCount];
                    for (int i = 0; i < mask.length; ++i) {
                        mask[i] = 1;
                    }

                    PacketBuilder.sendStreamData(null, sender, peer.builder, LongToothCore.getLocalEndpoint(), connection.id, 0, mask, mask.length, address);
                }

                new Thread(new PacketHandler.SendTask(connection), "#101").start();
            }
        }
    }

    /**
     * Records the peer's acknowledgement of a pending request.
     */
    private static void markConnected(PendingRequest stream) {
        // Argument-only exchanges finish here at stage 100 with done set; other data types move to
        // stage 7 and keep streaming. Holding the lock keeps the three fields consistent for other
        // holders.
        stream.lock.lock();
        stream.timestamp = IdCodec.currentTimeMillis();
        if (stream.dataType == LongToothTunnel.LT_ARGUMENTS) {
            stream.done = true;
            stream.stage = 100;
        } else {
            stream.stage = 7;
        }

        stream.lock.unlock();
    }

    /**
     * Stores one fragment into the receive window and, when the window completes, joins it into
     * one Datagram on the session queue. A fragment is taken only if its window id matches, its
     * index is in range and its slot still reads -1, so duplicates and stale windows are dropped.
     * A length of 0 comes from an empty-slot notice and records a zero-length slot; a real
     * fragment with nothing past its 24-byte header marks the end by setting limit to index + 1.
     */
    private static void handleFragment(Connection connection, int windowId, int index, byte[] payload, int length, SocketAddress address) {
        PacketPool pool = connection.window;
        if (pool != null && pool.id == windowId && index < pool.length && pool.lengths[index] == -1) {
            PacketBuilder srcBuilder = IdCodec.readCompactRef(payload, 2);
            PacketBuilder dstBuilder = IdCodec.readCompactRef(payload, 8);
            int payloadLen = 0;
            if (length > 0) {
                payloadLen = length - 24;
                if (payloadLen > pool.slots[index].length || length > payload.length) {
                    return;
                }
                if (payloadLen > 0) {
                    IdCodec.safeArrayCopy(pool.slots[index], 0, payload, 24, payloadLen);
                } else {
                    pool.limit = index + 1;
                }
            }

            pool.lengths[index] = payloadLen;
            pool.used += payloadLen;
            int poolLength = pool.length;
            LinkedBlockingQueue<Datagram> queue = connection.queue;
            // On the first fragment of a window, and while fewer than 4 datagrams wait unread, the
            // next window is requested with every slot wanted, so transfer overlaps reassembly and
            // a backed-up reader throttles it.
            if (pool.offset == 0 && queue.size() < 4) {
                byte[] mask = new byte[poolLength];
                for (int i = 0; i < poolLength; ++i) {
                    mask[i] = 1;
                }

                PacketBuilder.sendStreamData(null, sender, dstBuilder, srcBuilder, connection.id, pool.id + 1, mask, mask.length, address);
            }

            pool.offset++;
            int i;
            byte[] packet;
            int payloadLengthCopy;
            // offset counts accepted fragments, so with the end marker at index 3 the stream
            // completes once four fragments have arrived in any order; the data is queued first,
            // then a length -1 Datagram signals end of stream.
            if (pool.offset == pool.limit) {
                if (pool.used > 0) {
                    Datagram datagram = new Datagram();
                    datagram.address = address;
                    datagram.length = pool.used;
                    datagram.offset = 0;
                    datagram.data = new byte[pool.used];
                    int offset = 0;
                    // Slots are joined in index order, skipping empty ones, and each is reset to
                    // -1 so the pool can accept the next window id.
                    for (i = 0; i < pool.offset; i++) {
                        payloadLengthCopy = pool.lengths[i];
                        if (payloadLengthCopy > 0) {
                            packet = pool.slots[i];
                            IdCodec.safeArrayCopy(datagram.data, offset, packet, 0, payloadLengthCopy);
                            offset += payloadLengthCopy;
                        }
                        pool.lengths[i] = -1;
                    }
                    connection.queue.add(datagram);
                }

                // End-of-stream marker
                Datagram datagram = new Datagram();
                datagram.data = null;
                datagram.length = -1;
                connection.queue.add(datagram);
                pool.id++;
                pool.offset = 0;
                pool.used = 0;
            } else if (pool.offset == poolLength) {
                Datagram datagram = new Datagram();
                datagram.address = address;
                datagram.length = pool.used;
                datagram.offset = 0;
                datagram.data = new byte[pool.used];
                int offset = 0;
                for (i = 0; i < pool.offset; i++) {
                    payloadLengthCopy = pool.lengths[i];
                    if (payloadLengthCopy > 0) {
                        packet = pool.slots[i];
                        IdCodec.safeArrayCopy(datagram.data, offset, packet, 0, payloadLengthCopy);
                        offset += payloadLengthCopy;
                    }
                    pool.lengths[i] = -1;
                }
                connection.queue.add(datagram);
                pool.id++;
                pool.offset = 0;
                pool.used = 0;
            }
        }
    }

    /**
     * Answers a peer's type 8 action 2 query by re-requesting the current window with 1 for every
     * slot not yet filled and 0 for the rest.
     */
    private static void requestMissingFragments(Connection connection, SocketAddress address) {
        PeerLink peer = connection.channel;
        PacketPool pool = connection.window;
        int total = connection.window.length;
        byte[] mask = new byte[total];
        for (int ki = 0; ki < total; ki++) {
            if (pool.lengths[ki] == -1) {
                mask[ki] = 1;
            } else {
                mask[ki] = 0;
            }
        }

        PacketBuilder.sendStreamData(null, sender, peer.builder, LongToothCore.getLocalEndpoint(), connection.id, pool.id, mask, mask.length, address);
    }

    /**
     * Routes on messageType first, then actionCode, and several branches also require a specific
     * encrypt value; unmatched combinations are ignored. Receiving-side packets find a Connection
     * through findSession and sending-side ones a PendingRequest through getStream, both keyed by
     * the little-endian int at byte 14.
     */
    static void dispatchPacket(int messageType, int actionCode, int encrypt, byte[] payload, int length, SocketAddress address) {
        int sourceId;
        PendingRequest stream;
        byte[] data;
        // Type 6 is a data fragment: window id at 19, slot index at 23, data from 24.
        if (messageType == 6) {
            sourceId = IdCodec.readIntLE(payload, 14);
            Connection connection = LongToothCore.findSession(sourceId);
            if (connection != null && length >= 24) {
                handleFragment(connection, IdCodec.readIntLE(payload, 19), payload[23] & 255, payload, length, address);
            }
        } else if (messageType == 7) {
            sourceId = IdCodec.readIntLE(payload, 14);
            stream = LongToothCore.getStream(sourceId);
            if (stream == null || stream.dataType != LongToothTunnel.LT_STREAM) {
                return;
            }

            int poolId = IdCodec.readIntLE(payload, 19);
            PacketPool pool = null;
            // A request for the next unsent window refills the older buffer and swaps it in,
            // keeping the last window for retransmission; if no data is pending and the stream is
            // not done, pool stays null and nothing is sent for this request.
            if (poolId == stream.windowId) {
                if (stream.responseLength > 0 || stream.done) {
                    stream.lock.lock();
                    pool = stream.previousWindow;
                    stream.previousWindow = stream.window;
                    stream.window = pool;
                    int consumed = 0;
                    pool.used = 0;
                    pool.id = poolId;
                    stream.windowId++;

                    // Each slot takes at most 1376 bytes: 3000 pending bytes over four slots give
                    // 1376, 1376, 248 and then 0, or -1 once done, which marks end of stream.
                    for (int i = 0; i < pool.length; ++i) {
                        int slotLen = stream.responseLength - consumed;
                        if (slotLen > 0) {
                            if (slotLen > 1376) {
                                slotLen = 1376;
                            }

                            IdCodec.safeArrayCopy(pool.slots[i], 0, stream.response, consumed, slotLen);
                            consumed += slotLen;
                            stream.bytesSent += slotLen;
                        } else if (stream.done) {
                            slotLen = -1;
                        }

                        pool.lengths[i] = slotLen;
                    }
                    stream.responseLength -= consumed;

                    // Wakes a thread waiting on ready, which can then add more response data.
                    stream.ready.signal();
                    stream.lock.unlock();
                }
            } else {
                // Any other id asks for a resend, served only from the current or previous window.
                if (poolId == stream.window.id) {
                    pool = stream.window;
                } else if (poolId == stream.previousWindow.id) {
                    pool = stream.previousWindow;
                }
            }

            if (pool != null) {
                PacketBuilder srcBuilder = IdCodec.readCompactRef(payload, 2);
                PacketBuilder dstBuilder = IdCodec.readCompactRef(payload, 8);

                int requestId = stream.requestId;
                // The mask scan is bounded by the pool size and by both the reported and the
                // actual packet length.
                for (int j = 0; j < pool.length && j + 23 < length && j + 23 < payload.length; ++j) {
                    if (payload[j + 23] == 1) {
                        int poolLength = pool.lengths[j];
                        if (poolLength > 0) {
                            PacketBuilder.sendResponseData(null, sender, dstBuilder, srcBuilder, stream.requestId, poolId, j, pool.slots[j], pool.lengths[j], address);
                        } else if (poolLength == 0) {
                            byte[] packet = PacketBuilder.buildHeader(25, dstBuilder, srcBuilder, requestId, (byte) 8, (byte) -2, (byte) 0);
                            IdCodec.writeIntLE(poolId, packet, 20);
                            packet[24] = (byte) j;
                            sender.send(null, 3, packet, 0, 25, address);
                        } else if (poolLength == -1) {
                            PacketBuilder.sendResponseData(null, sender, dstBuilder, srcBuilder, stream.requestId, poolId, j, null, 0, address);
                            LongToothCore.logMessage(new StringBuilder().append("ltdsrc ").append(stream.requestId).append(" send total ").append(stream.bytesSent).toString());
                            return;
                        }
                    }
                }
            }
        } else if (messageType == 10) {
            // Type 10 action 1 is an unwindowed datagram: bytes past 20 go straight to the session
            // queue, and a bare header queues a length -1 end marker.
            if (actionCode == 1) {
                sourceId = IdCodec.readIntLE(payload, 14);
                Connection connection = LongToothCore.findSession(sourceId);
                if (connection != null) {
                    Datagram datagram = new Datagram();
                    datagram.address = address;
                    datagram.offset = 0;
                    if (length > 20) {
                        datagram.length = length - 20;
                        datagram.data = new byte[datagram.length];
                        IdCodec.safeArrayCopy(datagram.data, 0, payload, 20, datagram.length);
                    } else {
                        datagram.length = -1;
                    }
                    connection.queue.add(datagram);
                }
            }
        } else if (messageType == 8) {
            // Type 8 action -2 is an empty-slot notice, 2 asks for a missing-slot mask, and 1
            // tells the sender the receiver finished, closing the stream at stage 100.
            if (actionCode == -2) {
                sourceId = IdCodec.readIntLE(payload, 14);
                Connection connection = LongToothCore.findSession(sourceId);
                if (connection != null && length >= 25) {
                    handleFragment(connection, IdCodec.readIntLE(payload, 20), payload[24] & 255, payload, 0, address);
                }
            } else if (actionCode == 2) {
                sourceId = IdCodec.readIntLE(payload, 14);
                Connection connection = LongToothCore.findSession(sourceId);
                if (connection != null) {
                    requestMissingFragments(connection, address);
                }
            } else if (actionCode == 1) {
                sourceId = IdCodec.readIntLE(payload, 14);
                stream = LongToothCore.getStream(sourceId);
                if (stream != null) {
                    stream.lock.lock();
                    stream.done = true;
                    stream.timestamp = IdCodec.currentTimeMillis();
                    stream.stage = 100;
                    stream.lock.unlock();
                }
            }
        } else if (messageType == 5) {
            // Nothing to handle for these messages
        } else if (messageType == 4) {
            // Type 4 is the session handshake: 1 opens a session, 2 carries the response, and -1
            // and -2 acknowledge the request and the response.
            if (actionCode == 1) {
                if (encrypt == 1) {
                    handleConnectRequest(payload, length, address);
                }
            } else if (actionCode == -1) {
                if (encrypt == 1) {
                    sourceId = IdCodec.readIntLE(payload, 14);
                    stream = LongToothCore.getStream(sourceId);
                    if (stream != null) {
                        markConnected(stream);
                    }
                }
            } else if (actionCode == 2) {
                if (encrypt == 1) {
                    sourceId = IdCodec.readIntLE(payload, 14);
                    Connection connection = LongToothCore.findSession(sourceId);
                    if (connection != null) {
                        handleResponse(connection, payload, length, address);
                    }
                }
            } else if (actionCode == -2) {
                if (encrypt == 1) {
                    sourceId = IdCodec.readIntLE(payload, 14);
                    stream = LongToothCore.getStream(sourceId);
                    if (stream != null) {
                        markConnected(stream);
                    }
                }
            }
        } else {
            TlvMessage tlv;
            PeerLink peer;
            // Type 1 action -1 gives two ids at 21 and 25 for a peer request; -2 carries an
            // address reply as TLV data from byte 21.
            if (messageType == 1) {
                if (actionCode == -1) {
                    if (encrypt == 2) {
                        sourceId = IdCodec.readIntLE(payload, 21);
                        int destId = IdCodec.readIntLE(payload, 25);

                        LongToothCore.sendPeerRequest(sourceId, destId);
                    }
                } else if (actionCode == -2) {
                    if (encrypt == 2) {

                        tlv = new TlvMessage();
                        TlvMessage.initBuffer(tlv);
                        TlvMessage.parseFrom(tlv, payload, 21, length - 21);
                        LongToothCore.handleAddressReply(tlv);
                    }
                }
            } else if (messageType == 2) {
                // Type 2 action -1 is the login reply; -2 refreshes a peer's header builder and
                // sets its state to 2; -3 starts keepalives.
                if (actionCode == -1) {
                    if (encrypt == 2) {
                        tlv = new TlvMessage();
                        TlvMessage.initBuffer(tlv);
                        TlvMessage.parseFrom(tlv, payload, 21, length - 21);
                        LongToothCore.handleLoginReply(tlv);
                    }
                } else if (actionCode == -2) {
                    if (encrypt == 1) {
                        peer = LongToothCore.getOrCreatePeer(IdCodec.readPeerKey(payload, 21), 0, 0, null);
                        PacketBuilder builder = IdCodec.readCompactRef(payload, 8);
                        peer.builder = builder;
                        peer.lastTime = IdCodec.currentTimeMillis();
                        peer.state = 2;
                    }
                } else if (actionCode == -3) {
                    if (encrypt == 1) {
                        LongToothSocket.startKeepalive();
                    }
                }
            } else if (messageType == 127) {
                if (actionCode == 1) {
                } else if (actionCode == 2) {
                    peer = LongToothCore.findPeer(IdCodec.readPeerKey(payload, 21).index);
                    if (peer != null) {
                        peer.state = -1;
                    }
                } else if (actionCode == 3) {
                    // The two bytes at 21 name the rejected packet kind: 4/1 passes the id then
                    // its negation, 4/2 its negation then the id, and any other 4/x pair passes 0
                    // and 0.
                    int localHi = payload[21] & 255;
                    int localLo = payload[22] & 255;
                    int removalToken = 0;
                    int removalMode = 0;
                    if (localHi == 4) {
                        if (localLo == 1) {
                            removalMode = IdCodec.readIntLE(payload, 14);
                            removalToken = -removalMode;
                        } else if (localLo == 2) {
                            removalToken = IdCodec.readIntLE(payload, 14);
                            removalMode = -removalToken;
                        }

                        LongToothCore.resetSessionAndStream(removalMode, removalToken, LongToothEvent.EVENT_LONGTOOTH_OFFLINE);
                    }
                } else if (actionCode == 4) {
                    int streamId = IdCodec.readIntLE(payload, 14);
                    LongToothCore.resetSessionAndStream(-streamId, streamId, LongToothEvent.EVENT_SERVICE_NOT_EXIST);
                }
            } else if (messageType == 9) {
                // Type 9 negotiates a direct LAN link: a hash over 20 bytes, the 8-byte nonce
                // followed by a peer key, must equal the int at byte 29.
                if (actionCode == 2) {
                    long nonce = IdCodec.readLongLE(payload, 21);
                    byte[] digestInput = new byte[20];
                    IdCodec.writeLongLE(nonce, digestInput, 0);
                    IdCodec.writePeerKey(LongToothCore.getLocalAddr(), digestInput, 8);
                    int digest = IdCodec.hashBytes(digestInput, 0, 20);
                    int reqId = IdCodec.readIntLE(payload, 29);
                    if (digest != reqId) {
                        LongToothCore.logMessage("LAN_LINK_NEGOTIATE FAILED");
                    } else {
                        sourceId = IdCodec.readIntLE(payload, 14);
                        // On a match the nonce is echoed with action -2, so the sender can check
                        // it against this side's key.
                        PacketBuilder.sendProbe(null, sender, LongToothCore.getLocalAddr(), nonce, sourceId, (byte) -2, address);
                        LongToothCore.logMessage("LAN_LINK_NEGOTIATE SUCCESS " + address);
                    }

                } else if (actionCode == -2) {
                    sourceId = IdCodec.readIntLE(payload, 14);
                    peer = LongToothCore.findPeer(sourceId);
                    if (peer != null) {
                        long nonce = IdCodec.readLongLE(payload, 21);
                        byte[] digestInput = new byte[20];
                        IdCodec.writeLongLE(nonce, digestInput, 0);
                        IdCodec.writePeerKey(peer.key, digestInput, 8);
                        int digest = IdCodec.hashBytes(digestInput, 0, 20);
                        int reqId = IdCodec.readIntLE(payload, 29);
                        if (digest != reqId) {
                            LongToothCore.logMessage("LAN_LINK_NEGOTIATE_ACK FAILED");
                        } else {
                            // A verified ack records this address as the peer's direct link and
                            // resets its retries.
                            peer.linkTime = IdCodec.currentTimeMillis();
                            peer.phase = 2;
                            peer.retries = 0;
                            peer.address = address;
                            LongToothCore.logMessage("LAN_LINK_NEGOTIATE_ACK SUCCESS");
                        }
                    }
                } else if (actionCode == 4) {
                    // Action 4 is a broadcast: data after byte 33 is queued as an event unless the
                    // sender key is this device's own.
                    if (encrypt == 1 && length >= 33 && length <= payload.length) {
                        PeerKey peerKey = IdCodec.readPeerKey(payload, 21);
                        if (!LongToothCore.isLocalAddr(peerKey)) {
                            ChecksumAttachment attachment = new ChecksumAttachment();
                            attachment.checksum = IdCodec.readIntLE(payload, 14);
                            data = new byte[length - 33];
                            IdCodec.safeArrayCopy(data, 0, payload, 33, data.length);
                            LongToothCore.enqueueEvent(LongToothEvent.EVENT_LONGTOOTH_BROADCAST, attachment, peerKey, data);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the service callback for one connection on its own thread, then closes argument-only
     * sessions.
     */
    static final class SendTask implements Runnable {
        private Connection connection;

        SendTask(Connection connection) {
            this.connection = connection;
        }

        @Override
        public final void run() {
            ServiceHandler serviceHandler = this.connection.receiver;
            String serviceName = serviceHandler.getServiceName();
            String remoteId = IdCodec.formatDottedId(this.connection.channel.key);
            int dataType = this.connection.dataType;
            // requesting 0 is an incoming request and gets no attachment; 1 is a response to this
            // side's request; any other value skips the callback but still runs the cleanup below.
            if (this.connection.requesting == 0) {
                try {
                    serviceHandler.handle(this.connection.tunnel, remoteId, serviceName, dataType, this.connection.buffer, null);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            } else if (this.connection.requesting == 1) {
                try {
                    serviceHandler.handle(this.connection.tunnel, remoteId, serviceName, dataType, this.connection.buffer, this.connection.attachment);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            // Because callback failures are caught, an LT_ARGUMENTS session is marked stage 100
            // and removed even when its handler throws.
            if (dataType == LongToothTunnel.LT_ARGUMENTS) {
                this.connection.stage = 100;
                this.connection.stageTime = IdCodec.currentTimeMillis();
                LongToothCore.removeSession(this.connection.id);
            }
        }
    }
}
