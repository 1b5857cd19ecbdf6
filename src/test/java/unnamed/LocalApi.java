package unnamed;

import okhttp3.mockwebserver.MockWebServer;

import java.lang.reflect.Field;
import java.net.InetAddress;

/** For tests: a MockWebServer on 127.0.0.1 that every API base URL of ApiUrls points at. */
public final class LocalApi {

    private LocalApi() {
    }

    public static MockWebServer start() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String base = "http://127.0.0.1:" + server.getPort();
        EnvManager.initEnvironment();
        ApiUrls urls = ApiUrls.getInstance();
        ApiUrls.liveUrl = base;
        ApiUrls.bondingUrl = base;
        ApiUrls.billingUrl = base;
        ApiUrls.orderApiUrl = base;
        ApiUrls.feeRateUrl = base;
        for (String name : new String[] {"iqBaseUrl", "ssoBaseUrl"}) {
            Field field = ApiUrls.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(urls, base + "/");
        }
        return server;
    }
}
