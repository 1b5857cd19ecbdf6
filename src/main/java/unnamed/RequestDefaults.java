/*
 * Caches the shared root components and one request base, both captured once at class load.
 */
package unnamed;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEBasic;

public class RequestDefaults {

    public static AppComponents rootNode = ClientSession.rootNode;

    public static PIMEBasic.ClientReqBase.Builder baseRequest = ClientSession.newRequestBase();

}
