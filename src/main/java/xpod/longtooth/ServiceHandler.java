/*
 * Lets the packet layer name a service and hand it incoming data.
 */
package xpod.longtooth;

interface ServiceHandler {
    String getServiceName();

    void handle(LongToothTunnel tunnel, String peer, String serviceName, int dataType, byte[] payload, LongToothAttachment attachment);
}
