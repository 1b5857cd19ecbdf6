/*
 * Builds home-list items for one fixed payment-notice conversation, and for two specific package
 * names also for news articles. loadOrders reads a page of cached packets from the local database.
 * If there are none, it asks the server through loadLatestOrders; otherwise it parses each packet
 * into a PaymentOrder, finds gaps in the serverid range and requests those packets by id. Results
 * reach the caller only through PaymentListener, some synchronously and some from network
 * callbacks, so the order across callbacks isn't fixed. page and cursor are saved on each call,
 * and loadLatestOrders reads page.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.home.IMEHomeController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缴费通知加载器
 */
public class PaymentNoticeLoader {

    Context context;
    /**
     * Used as pageSize*page for the local query and as the serverid window in loadLatestOrders.
     */
    int pageSize = 20;
    ArticleFeedFetcher articleFetcher;
    /**
     * Reused across calls and cleared only when a new gap scan runs, so fetchMissingPackets
     * receives this same list object.
     */
    ArrayList<Long> missingServerIds;
    int page;
    long cursor;

    public PaymentNoticeLoader(Context context) {
        this.context = context;
        this.articleFetcher = new ArticleFeedFetcher();
        this.missingServerIds = new ArrayList<>();
    }

    /**
     * 加载缴费通知
     *
     * @param page     从服务器拉取第几页  从0开始
     */
    public void loadOrders(int page, long cursor, final PaymentListener listener) {
        this.page = page;
        this.cursor = cursor;
        // 优先拉取本地
        final ArrayList<HomeItem> items = new ArrayList<>();
        final ArrayList<HomeItem> items2 = new ArrayList<>();

        // The database call gets pageSize*page, for example 40 for page 2.
        final List<ChatMessage> pkts = MessagePacketDatabase.getPacketsPage("edu#pay@chatapp.example", pageSize * page);
        // A null or empty local page triggers a server fetch whose packets arrive later through
        // onPackets. onItems is not called on this path, and exceptions are only logged.
        if (pkts == null || pkts.size() == 0) {
            try {
                loadLatestOrders(listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Each bound starts at the far end of its range, so the first serverid moves both.
            long minServerid = Long.MAX_VALUE;
            long maxServerid = 0;
            ArrayList<Long> serverIds = new ArrayList<>();
            for (ChatMessage msg : pkts) {
                if (msg.packetBuilder.getServerid() > maxServerid) {
                    maxServerid = msg.packetBuilder.getServerid();
                }
                if (msg.packetBuilder.getServerid() < minServerid) {
                    minServerid = msg.packetBuilder.getServerid();
                }
                serverIds.add(msg.packetBuilder.getServerid());
                items.add(toListItem(parsePaymentNotice(msg)));
            }
            // A gap scan needs at least two distinct serverids; for example, cached ids 5, 6 and 9
            // give missing ids 7 and 8. The scan visits every id from min to max, so its cost
            // follows that span rather than the page size.
            if (minServerid != Long.MAX_VALUE && maxServerid != 0 && minServerid < maxServerid) {
                missingServerIds.clear();
                for (long sid = minServerid; sid <= maxServerid; sid++) {
                    // 确定缺失的serverid
                    if (!serverIds.contains(sid)) {
                        missingServerIds.add(sid);
                    }
                }
                if (missingServerIds!= null && missingServerIds.size() > 0) {
                    // Each fetched packet is delivered on its own through onItem from the request
                    // callback.
                    fetchMissingPackets(missingServerIds, listener);
                }
            }
            // first is true only for page 0.
            listener.onItems(items, page == 0);
        }
        // 拉取新闻
        if (context.getPackageName().equals("com.dalsalix.linyi") || context.getPackageName().equals("com.dttpay.jiaofutong")) {
            final List<NewsInfo> newsInfos = new ArrayList<>();
            newsInfos.addAll(fetchArticles(cursor+""));
            if (newsInfos != null && newsInfos.size() > 0) {
                for (NewsInfo newsInfo : newsInfos) {
                    items2.add(toListItem(newsInfo));
                }
                listener.onFetchedItems(items2, cursor == 0);
            }
        }
    }

    public ArrayList<NewsInfo> fetchArticles(String timestamp) {
        return articleFetcher.fetchArticles(timestamp);
    }

    /**
     * 加载未本地未缓存的记录
     *
     * @param minServerId
     */
    public ArrayList<PaymentOrder> loadOrdersAfter(final long minServerId, final PaymentListener listener) {
        // Results reach the caller only through onNewerPackets; the returned list is a new empty
        // list.
        final ArrayList<PaymentOrder> orders = new ArrayList<PaymentOrder>();
        fetchOrdersAfter(minServerId, listener);
        return orders;
    }

    /**
     * Opens the payment conversation, falling back to the session's cached batch when opening
     * returns null, and sends one sync request naming all the given serverids. On success, each
     * packet becomes a ChatMessage stamped with the current local time, is parsed into a
     * PaymentOrder and is passed to onItem. A failed request or a parse error produces no
     * callback.
     */
    public void fetchMissingPackets(final ArrayList<Long> serverIds, final PaymentListener listener) {
        ConversationController conversation = new ConversationController();
        conversation.conversation = null;
        ChatMessageBatch chat = conversation.openConversation(context, "edu#pay@chatapp.example");
        if (chat == null) {
            chat = ClientSession.rootNode.getSession().settings.getSession("edu#pay@chatapp.example");
        }
        conversation.conversation = chat;
        PIMEMessage.SynPacketReq.Builder req = PIMEMessage.SynPacketReq.newBuilder();
        req.setReqbase(RequestDefaults.baseRequest);
        req.setOtherjid("edu#pay@chatapp.example");
        req.addAllServerids(serverIds);
        ImRequestSender.synPacket(new ImRequestSender.SendCallback() {
            @Override
            public void onResult(boolean suc, byte[] rsp, Object tag) {
                if (suc) {
                    try {
                        ChatMessageBatch cc = ClientSession.rootNode.getSession().settings.getSession("edu#pay@chatapp.example");
                        PIMEMessage.GetPacketRsp bodyAck = PIMEMessage.GetPacketRsp.parseFrom(rsp);
                        List<PIMEMessage.Packet> packets = bodyAck.getPacketsList();
                        for (PIMEMessage.Packet packet : packets) {
                            ChatMessage msg = new ChatMessage();
                            msg.packetBuilder.mergeFrom(packet);
                            msg.timestamp = System.currentTimeMillis();
                            msg.chatId = "edu#pay@chatapp.example";
                            msg.room = cc;
                            PaymentOrder order = parsePaymentNotice(msg);
                            Logger2.logDebug(order.dueTime + "");
                            listener.onItem(toListItem(order));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, req, chat);

    }

    /**
     * Only body type 15 is parsed; any other packet returns an order with paid false and otherwise
     * default fields. For a notice, dueTime holds the serverid, and status becomes 0 or 1 from the
     * exact title text or is left unchanged. The JSON payload's items array fills the link-derived
     * ids, date, URL, child name, title and amount, each chosen by an exact title string.
     */
    public PaymentOrder parsePaymentNotice(ChatMessage msg) {

        PaymentOrder order = new PaymentOrder();
        order.title = "交费项目";
        // 15: 缴费通知消息体
        if (msg.packetBuilder.getBodytype() == 15) {
            PIMEMessage.BodyPaymentNotice body = msg.getPaymentNoticeBody();
            order.remark = body.getPayload();
            Logger2.logDebug("packet serverId:" + msg.packetBuilder.getServerid());
            order.paid = true;
            order.dueTime = msg.packetBuilder.getServerid();
            if ("缴费通知".equals(body.getTitle())) {
                order.status = 0;
            } else if ("缴费成功通知".equals(body.getTitle())) {
                order.status = 1;
            }
            String paypayload = body.getPayload();
            String date = body.getTime();
            if (!TextUtils.isEmpty(paypayload)) {
                try {
                    JSONObject jsonObject = new JSONObject(paypayload);
                    // timestamp comes from the packet's cts only when the payload is non-empty and
                    // opens as JSON.
                    order.timestamp = msg.packetBuilder.getCts();
                    Logger2.logDebug("ho:" + order.timestamp);
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int t = 0; t < items.length(); ++t) {
                        JSONObject item = items.getJSONObject(t);
                        // Only query parameters that are present and non-empty overwrite fields;
                        // the date and URL are set whenever a link item appears.
                        if ("link".equals(item.optString("title"))) {
                            String urlString = item.optString("content");
                            Uri uri = Uri.parse(urlString);
                            if (!TextUtils.isEmpty(uri.getQueryParameter("studentId"))) {
                                order.studentId = Long.parseLong(uri.getQueryParameter("studentId"));
                            }
                            if (!TextUtils.isEmpty(uri.getQueryParameter("orderNo"))) {
                                order.orderNo = uri.getQueryParameter("orderNo");
                            }
                            if (!TextUtils.isEmpty(uri.getQueryParameter("studentOrderId"))) {
                                order.studentOrderId = uri.getQueryParameter("studentOrderId");
                            }
                            order.dateText = date;
                            order.url = urlString;

                        } else if ("学生姓名".equals(item.optString("title"))) {
                            order.childName = item.optString("content");
                        } else if ("缴费项目".equals(item.optString("title"))) {
                            order.title = item.optString("content");
                        } else if ("金　　额".equals(item.optString("title"))) {

                            // The amount is -2 for the parent-chooses text and -1 for a missing,
                            // empty or unparseable value; for example, "120.50" gives 120.5.
                            if (item.has("content")) {
                                String moneyStr = item.optString("content");
                                if (!TextUtils.isEmpty(moneyStr)) {
                                    if (moneyStr.equals("家长可自行选择缴费项")) {
                                        order.amount = -2.0;
                                    } else {
                                        try {
                                            order.amount = Double.parseDouble(moneyStr);
                                        } catch (NumberFormatException e) {
                                            order.amount = -1;
                                        }
                                    }

                                } else {
                                    order.amount = -1.0;
                                }
                            } else {
                                order.amount = -1.0;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            order.paid = false;
        }
        return order;

    }

    /**
     * Null and unknown types give type 0. Orders map status 0 to type 8 and status 1 to type 9,
     * leave type unchanged for any other status, and take pinned from paid. News picks its type
     * from the picture count: none gives 1, one gives 2, two or three give 3, four to six give 4,
     * and more give 5; for example, 5 pictures give type 4.
     */
    public HomeItem toListItem(Object m) {
        HomeItem item = new HomeItem();
        item.pinned = false;
        if (m != null) {
            if (m instanceof PaymentOrder) {
                PaymentOrder order= (PaymentOrder)m;
                item.order = order;
                item.timestamp = order.timestamp;
                if (order.status == 0) {
                    // 待缴费
                    item.type = 8;
                } else if (order.status == 1) {
                    // 已缴费
                    item.type = 9;
                }
                item.pinned=order.paid;
            } else if (m instanceof NewsInfo) {

                NewsInfo news = (NewsInfo) m;
                item.news = news;
                item.timestamp = news.ts;
                item.pinned = news.hasArticle;
                // 按图片数量区分新闻样式
                if (item.news.pics == null || item.news.pics.size() == 0) {
                    item.type = 1;
                } else if (item.news.pics.size() == 1) {
                    item.type = 2;
                } else if (item.news.pics.size() <= 3) {
                    item.type = 3;
                } else if (item.news.pics.size() <= 6) {
                    item.type = 4;
                } else {
                    item.type = 5;
                }

            } else {
                item.type = 0;
            }
        } else {
            item.type = 0;
        }
        return item;
    }


    /**
     * 从服务器拉取一页缴费通知
     */
    void loadLatestOrders(final PaymentListener listener) {
        final ConversationController conversation = new ConversationController();
        conversation.conversation = null;
        int min = 0;
        int max = Integer.MAX_VALUE;
        if (page != 0) {
            if (IMEHomeController.oldestServerId != Long.MAX_VALUE) {
                max = (int) IMEHomeController.oldestServerId;
                min = (int) (IMEHomeController.oldestServerId - pageSize > 0 ? IMEHomeController.oldestServerId - pageSize : 0);
            }
        }
        if (max == 1){
            listener.onPackets(new ArrayList<ChatMessage>());
            return;
        }

        Logger2.logDebug("getOrdersServer:" + min + "," + max);

        ChatMessageBatch chat = conversation.openConversation(context, "edu#pay@chatapp.example");
        if (chat == null) {
            chat = ClientSession.rootNode.getSession().settings.getSession("edu#pay@chatapp.example");
        }
        conversation.conversation = chat;
        conversation.fetchPackets(min, max,
                new ConversationController.ListCallback() {
                    @Override
                    public void onList(boolean suc, List<ChatMessage> list) {
                        if (suc) {
                            Logger2.logDebug("IMEConversationActionBlockB su" + list.size());
                            if (list != null && list.size() > 0) {
                                listener.onPackets(list);
                            }
                        }
                    }
                });
    }


    /**
     * 加载未本地未缓存的记录
     *
     * @param minServerId
     */
    void fetchOrdersAfter(long minServerId, final PaymentListener listener) {
        final ConversationController conversation = new ConversationController();
        conversation.conversation = null;
        long min = minServerId + 1;
        long max = Integer.MAX_VALUE;
        Logger2.logDebug("getOrdersServer:" + min + "," + max);

        ChatMessageBatch chat = conversation.openConversation(context, "edu#pay@chatapp.example");
        if (chat == null) {
            chat = ClientSession.rootNode.getSession().settings.getSession("edu#pay@chatapp.example");
        }
        conversation.conversation = chat;

        conversation.fetchPackets(min, Integer.MAX_VALUE,
                new ConversationController.ListCallback() {
                    @Override
                    public void onList(boolean suc, List<ChatMessage> list) {
                        if (suc) {
                            if (list != null && list.size() > 0) {
                                Logger2.logDebug("max IMEConversationActionBlockB" + list.size());
                            }
                            listener.onNewerPackets(list);
                        }
                    }
                });
    }


    /**
     * onItems and onFetchedItems carry whole pages with a first-page flag, and onItem carries
     * single orders from the gap fetch. onPackets and onNewerPackets pass raw ChatMessages that
     * this class doesn't parse.
     */
    public interface PaymentListener {
        public void onItem(HomeItem order);

        public void onItems(ArrayList<HomeItem> items, Boolean first);

        public void onPackets(List<ChatMessage> msgs);

        public void onFetchedItems(ArrayList<HomeItem> items, Boolean first);


        public void onNewerPackets(List<ChatMessage> msgs);
    }

}
