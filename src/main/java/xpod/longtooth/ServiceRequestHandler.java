/*
 * Adapts a LongToothServiceRequestHandler to ServiceHandler, keeping the service name it was
 * registered with.
 */
package xpod.longtooth;

final class ServiceRequestHandler implements ServiceHandler {
    private LongToothServiceRequestHandler requestHandler;
    private String serviceName;

    ServiceRequestHandler(String serviceName, LongToothServiceRequestHandler requestHandler) {
        this.serviceName = serviceName;
        this.requestHandler = requestHandler;
    }

    @Override
    public final String getServiceName() {
        return this.serviceName;
    }

    @Override
    public final void handle(LongToothTunnel tunnel, String peer, String serviceName, int dataType, byte[] payload, LongToothAttachment attachment) {
        this.requestHandler.handleServiceRequest(tunnel, peer, serviceName, dataType, payload);
    }

    public final LongToothServiceRequestHandler getRequestHandler() {
        return this.requestHandler;
    }
}
