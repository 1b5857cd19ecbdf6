/*
 * Fetches one page of articles from the configured feed URL as a protobuf payload and turns each
 * entry into a NewsInfo. The request sends the stored session xsid, the caller's timestamp, a page
 * size of 10, a binary flag and this app's package name.
 */
package unnamed;

import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ArticleFeedFetcher {

    /**
     * Returns an empty list, never null, when no bytes come back or the payload fails to parse. A
     * parse failure adds nothing, because parseFrom throws before the loop starts.
     */
    ArrayList<NewsInfo> fetchArticles(String timestamp) {
        ArrayList<NewsInfo> infos = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        params.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
        params.put("ts", timestamp);
        params.put("size", "10");
        params.put("binary", "true");
        params.put("tapp", ApplicationC.appContext.getPackageName());
        byte[] responseBytes = HttpUtils.getBytesWithParams(EnvManager.getEnvConfig().getFeedUrl(), params);
        if (responseBytes != null) {
            try {
                PIMEMessage.BodyMultiArticle multiArticle = PIMEMessage.BodyMultiArticle.parseFrom(responseBytes);
                for (int t = 0; t < multiArticle.getArticleCount(); ++t) {
                    PIMEMessage.BodyArticle bodyArticle = multiArticle.getArticle(t);
                    NewsInfo newsInfo = NewsInfo.fromArticle(bodyArticle);
                    infos.add(newsInfo);
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
        return infos;
    }

}
