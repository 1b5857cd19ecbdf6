package unnamed;

/**
 * Service names of the IM RPC routes; a route is the name plus ".1", ".2" or ".3" (see
 * ImRequestSender).
 */
public class ImServiceConfig {
    /**
     * For example, route "3.1" is this service with the suffix ".1".
     */
    public static final String personMessageService = "3";
    public static final String groupMessageService = "4";
    public static final String conversationService = "5";
}
