/*
 * Sends a batch of events to the stats endpoint in one blocking HTTP POST on the calling thread.
 * upload turns the events into a JSON body next to the app, device and session sections from
 * buildPayload. It puts the parameters from buildHeaderParams in the query string and signs both
 * with computeSign into an X-Sign header. The config, deviceInfo and session fields must be set
 * first and are read on every call. session can be switched between uploads to send another
 * session's events.
 */
package unnamed;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ReportSender implements Uploader {

    static public String httpClientFail = "http_client_fail";

    /** The stats endpoint; with buildType "local" it is the stub server on this machine. */
    static public String reportUrl = (EnvManager.getEnvConfig() instanceof LocalConfig
            ? LocalConfig.BASE_URL : "https://stats-api.example") + "/report/info.do";

    public DeviceInfo deviceInfo;
    public Session session;
    public AppConfig config;

    // HMAC-SHA256 over the sorted key/value pairs followed by ":" and the SHA-1 of the body
    public String computeSign(HashMap<String, String> headerParams, byte[] content, String secretKey) {
        String sign = "";
        String s = "";

        // Keys and values are joined with no separator. Example: with {tos:"android", tapp:"x"}
        // the keys sort to tapp, tos, giving "tappxtosandroid:" followed by the body's SHA-1 hex.
        // An empty map gives just ":" plus the hex.
        if (headerParams.size() > 0) {
            Object[] key_arr = headerParams.keySet().toArray();
            Arrays.sort(key_arr);
            ArrayList<String> array = new ArrayList<String>();
            for (Object key : key_arr) {
                String value = headerParams.get(key);
                array.add(key + value);
            }
            for (String a : array) {
                s += a;
            }
        }
        s += ":" + SignUtil.sha1Hex(content);
        sign = SignUtil.hmacSha256Base64(secretKey, s);
        return sign;
    }

    @Override
    public void flush() {

    }

    @Override
    public void setSession(Session session) {
        this.session = session;
    }

    @Override
    public void upload(ArrayList<Event> events, ResultCallback callback) {
        HashMap<String, String> headerParams = buildHeaderParams();
        // Null or empty lists return without calling back; the header parameters are built first,
        // so an unset config, device info or session fails even then.
        if (events == null || events.size() == 0) {
            return;
        }
        ArrayList<Object> eventArray = new ArrayList<Object>();
        for (Event event : events) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("event", event.event);
            item.put("createdAt", event.createdAt);
            // Null type and label are left out of the item rather than sent as null.
            if (event.type != null) {
                item.put("type", event.type);
            }
            if (event.label != null) {
                item.put("label", event.label);
            }
            eventArray.add(item);
        }
        HashMap<String, Object> params = buildPayload();
        params.put("events", eventArray);

        String content = JsonBuilder.build(params).toString();
        // The signature covers the raw JSON bytes in the platform charset, while the body sent
        // below is the URL-encoded form of that JSON.
        String sign = computeSign(headerParams, content.getBytes(), config.secret);

        HttpPost httpPost = new HttpPost();
        buildReportUri(httpPost, headerParams);

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            String encodeSign = URLEncoder.encode(sign, "UTF-8");

            httpPost.addHeader("X-Sign", encodeSign);
            httpPost.addHeader("Content-Type", "text/html; charset=UTF-8");
            String encodedBody = URLEncoder.encode(content, "UTF-8");
            httpPost.setEntity(new StringEntity(encodedBody));
            // Expect-continue is off and both connect and read timeouts are 15 seconds.
            client.getParams().setBooleanParameter("http.protocol.expect-continue", false);
            client.getParams().setParameter("http.connection.timeout", 15000);
            client.getParams().setParameter("http.socket.timeout", 15000);
            HttpResponse response = client.execute(httpPost);
            // The response body is read and dropped. Success is reported whenever execute returns,
            // whatever the status code, and any exception reports false.
            EntityUtils.toString(response.getEntity());

            if (callback != null) {
                callback.onResult(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    @Override
    public Session loadSession() {
        return null;
    }

    @Override
    public void saveSession(Session session) {
    }

    /**
     * Each value is URL-encoded and keys are used as they are. Pairs are joined with "&" in
     * HashMap order, which need not match the sorted order used for signing. If encoding fails the
     * raw value is kept.
     */
    public void buildReportUri(HttpPost httpPost, HashMap<String, String> requestParams) {
        ArrayList<String> nvArray = new ArrayList<String>();
        for (String key : requestParams.keySet()) {
            String value = requestParams.get(key);
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String pair = key + "=" + value;
            nvArray.add(pair);
        }
        String query = "";
        for (int i = 0; i < nvArray.size(); i++) {
            query += nvArray.get(i);
            if (i != nvArray.size() - 1) {
                query += "&";
            }
        }

        String uri = reportUrl;
        httpPost.setURI(URI.create(uri + "?" + query));
    }

    public HashMap<String, String> buildHeaderParams() {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("tapp", config.appId);
        requestParams.put("tos", "android");
        requestParams.put("tosv", deviceInfo.osVersion);
        requestParams.put("tappv", config.version);

        // tuid is always present, as an empty string when the session has no uid, so it always
        // takes part in the signed string.
        if (!TextUtils.isEmpty(session.uid)) {
            requestParams.put("tuid", session.uid);
        } else {
            requestParams.put("tuid", "");
        }

        return requestParams;
    }

    /**
     * Nests three maps, app, device and session, which upload extends with an events list before
     * JSON conversion; values come straight from the fields and may be null.
     */
    public HashMap<String, Object> buildPayload() {
        HashMap<String, Object> payload = new HashMap<String, Object>();
        HashMap<String, Object> app = new HashMap<String, Object>();
        app.put("appid", config.appId);
        app.put("version", config.version);
        app.put("build", config.build);
        app.put("channel", config.channel);
        payload.put("app", app);
        HashMap<String, Object> device = new HashMap<String, Object>();
        device.put("udid", deviceInfo.deviceId);
        device.put("model", deviceInfo.model);
        device.put("osv", deviceInfo.osVersion);
        device.put("os", "android");
        device.put("screen", deviceInfo.screenSize);
        payload.put("device", device);

        HashMap<String, Object> session = new HashMap<String, Object>();
        session.put("sid", this.session.sid);
        session.put("network", this.session.network);
        session.put("uid", this.session.uid);
        session.put("usource", this.session.usource);
        session.put("lat", this.session.lat);
        session.put("lng", this.session.lng);

        payload.put("session", session);
        return payload;
    }

}
