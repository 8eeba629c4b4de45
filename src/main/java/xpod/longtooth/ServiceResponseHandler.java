/*
 * Adapts a LongToothServiceResponseHandler to ServiceHandler under a fixed service name.
 */
package xpod.longtooth;

final class ServiceResponseHandler implements ServiceHandler {
    private LongToothServiceResponseHandler responseHandler;
    private String serviceName;

    ServiceResponseHandler(String serviceName, LongToothServiceResponseHandler responseHandler) {
        this.serviceName = serviceName;
        this.responseHandler = responseHandler;
    }

    @Override
    public final String getServiceName() {
        return this.serviceName;
    }

    @Override
    public final void handle(LongToothTunnel tunnel, String peerId, String serviceName, int dataType, byte[] payload, LongToothAttachment attachment) {
        this.responseHandler.handleServiceResponse(tunnel, peerId, serviceName, dataType, payload, attachment);
    }
}
