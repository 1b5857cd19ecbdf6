/*
 * Serializable news entry read by HomeAdapter; fromArticle copies one protobuf BodyArticle into
 * it.
 */
package unnamed;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

import java.io.Serializable;
import java.util.ArrayList;

public class NewsInfo implements Serializable {
    public String title;
    public long ts;
    public String desc;
    public String icon;
    public String url;
    /**
     * Starts as an empty list, never null; HomeAdapter reads pictures from it by index.
     */
    public ArrayList<String> pics = new ArrayList<>();
    public Boolean hasArticle;
    /**
     * Copies the text fields and timestamp, marks hasArticle true, and appends each picture url in
     * the article's order.
     */
    public static NewsInfo fromArticle(PIMEMessage.BodyArticle art){
        NewsInfo news = new NewsInfo();
        news.title = art.getTitle();
        news.ts = art.getTs();
        news.desc = art.getDesc();
        news.icon = art.getIcon();
        news.url = art.getUrl();
        news.hasArticle = true;
        String str = art.getIcon();
        news.icon = str;
        for (int i=0; i<art.getPicsCount(); i++){
            news.pics.add(art.getPics(i).getUrl());
        }
        return news;
    }
}
