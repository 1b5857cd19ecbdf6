/*
 * Mutable holder for one RPC call: method and service names, device-type protocol, client, trace
 * and request identifiers, and the raw body.
 */
package unnamed;

public class RpcCallInfo {
    private String methodName;
    private RpcProto.DeviceType protocol;
    private String serviceName;
    private String clientId;
    private String traceId;
    /**
     * The array is stored and returned by reference, so a change made through either side shows up
     * in the other.
     */
    private byte[] body;
    private String requestId;

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public RpcProto.DeviceType getProtocol() {
        return protocol;
    }

    public void setProtocol(RpcProto.DeviceType protocol) {
        this.protocol = protocol;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getClientId() {
        return clientId;
    }

    public String getTraceId() {
        return traceId;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getRequestId() {
        return requestId;
    }

}
