package unnamed;

/**
 * Handlers return a response or throw ProtocolException2 instead.
 */
public interface RequestHandler {
    /**
     * Processes a request and returns its result.
     */
    Response handle(RequestDescriptor.RequestInfo request, RequestContext context,
                    Response filteredResult, Response result) throws ProtocolException2;
}
