/*
 * Drives conversation and contact sync. startSync first requests conversations using the largest
 * locally stored timestamp, then fetches the contact roster over HTTP, loads the group list and
 * refreshes conversations. Conversations come back through a callback that splits them into
 * approved and pending sets and syncs them in two stages, posting SyncStartedEvent and Counter
 * events on the session handle. The roster replaces the stored users and the configuration's
 * contact list, with each user given a sort key and initial. State is read through both
 * ClientSession.rootNode and the dataHolder field, which must be set before use.
 */
package unnamed;

import android.text.TextUtils;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEConversation;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 同步管理
 *
 */
public class SyncManager {
    /**
     * Filled by parseUserList on each call and used for the sort-key conversion.
     */
    private AppContextHolder userCache;
    public AppComponents dataHolder = null;

    //开始同步
    public void startSync() {
        // The timestamp-based conversation request is issued before the roster, group list and
        // conversation refresh.
        syncFromLastTimestamp();
        syncAllData();
    }

    //时间戳检查离线同步
    public void syncFromLastTimestamp() {
        String jid = ClientSession.rootNode.currentUser.userBuilder.getJid();
        // The largest stored timestamp for this user, sent as the request's max sync value.
        long maxUts = ConversationDbHelper.getMaxUts(jid);
        syncConversationsSince(maxUts);
    }

    //全部数据同步
    public void syncAllData() {
        fetchUserInfo();
        ClientSession.rootNode.friendManager.loadGroupList();
        refreshConversations();
    }

    //获取服务器消息
    public void syncConversationsSince(long utsTime) {
        // While the session state is not done, notices are refreshed before the request; both
        // branches then send the same request.
        if (!dataHolder.getSession().state.done) {
            ChatDatabase.configDao.refreshNotices(dataHolder.getSession().state, dataHolder.currentUser.userBuilder.getJid());
            requestConversations(utsTime);
        } else {
            requestConversations(utsTime);
        }
    }

    public void requestConversations(long afterUts) {
        final PIMEConversation.SynConReq.Builder conRequestBuilder = PIMEConversation.SynConReq.newBuilder();
        conRequestBuilder.setReqbase(RequestDefaults.baseRequest);
        conRequestBuilder.setMaxsyncts(afterUts);
        // Runs when the sync call reports back. Every path ends by posting Counter 7 from the
        // finally block.
        ImRequestSender.SendCallback cb = new ImRequestSender.SendCallback() {
            @Override
            public void onResult(boolean success, byte[] data, Object opaque) {
                try {
                    PIMEConversation.SynConRsp.Builder response = (PIMEConversation.SynConRsp.Builder) PIMEConversation.SynConRsp.newBuilder()
                            .mergeFrom(data);
                    PIMEConversation.SynConRsp conRsp = response.build();
                    // Only a response with ret 0 is processed; any other ret posts no
                    // SyncStartedEvent, only Counter 7.
                    if (conRsp != null && conRsp.getRet() == 0) {
                        List<PIMEConversation.Conversation> conversations = conRsp.getConversationsList();
                        final ArrayList<PIMEConversation.Conversation> serverApproved = new ArrayList<>();
                        final ArrayList<PIMEConversation.Conversation> serverPending = new ArrayList<>();
                        for (PIMEConversation.Conversation conv : conversations) {
                            // A conversation is approved only when it has a non-empty other id and
                            // display equal to 1; everything else is pending.
                            if (TextUtils.isEmpty(conv.getOtherid()) || conv.getDisplay() != 1) {
                                serverPending.add(conv);
                            } else {
                                serverApproved.add(conv);
                            }
                        }

                        // Second stage. It ignores its arguments and sends the pending batches, or
                        // posts SyncStartedEvent if there are none.
                        SendPacketCallback listener = new SendPacketCallback() {
                            @Override
                            public void onSendPacketResponse(int responseCode, ChatMessage sourceMessage, PIMEMessage.SendPacketRspOrBuilder response) {
                                List<ChatMessageBatch> batches = GroupJidsRequest.toBatches(serverPending);
                                if (batches.size() == 0) {
                                    AppState.getSessionHandle().post(new Events.SyncStartedEvent());
                                } else {
                                    dataHolder.getSession().settings.syncConversations(batches, null);
                                }

                            }
                        };
                        List<ChatMessageBatch> batches = GroupJidsRequest.toBatches(serverApproved);
                        // With no approved batches, the event is posted and the listener runs at
                        // once with code 100. If pending is also empty, SyncStartedEvent is posted
                        // twice.
                        if (batches.size() == 0) {
                            AppState.getSessionHandle().post(new Events.SyncStartedEvent());
                            listener.onSendPacketResponse(100, null, null);
                        } else {
                            // Pending conversations are sent only once this listener is invoked.
                            dataHolder.getSession().settings.syncConversations(batches, listener);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse or sync failure still posts SyncStartedEvent.
                    AppState.getSessionHandle().post(new Events.SyncStartedEvent());
                } finally {
                    Counter counter = new Counter();
                    counter.value = 7;
                    AppState.getSessionHandle().post(counter);
                }
            }
        };
        ImRequestSender.synConversation(cb, conRequestBuilder.build());
        // Counter 6 is posted as soon as synConversation returns; Counter 7 comes from the
        // callback.
        Counter counter = new Counter();
        counter.value = 6;
        AppState.getSessionHandle().post(counter);
    }


    public void fetchUserInfo() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
            String jid = ClientSession.rootNode.currentUser.userBuilder.getJid();
            params.put("Jid", jid);
            // StringUtil.hash of the jid followed by a fixed suffix, with "SHA-1" as the
            // algorithm.
            params.put("token", StringUtil.hash(jid + "TOKEN_SALT_PLACEHOLDER", "SHA-1"));
            String result = HttpUtils.getWithParams(ApiUrls.getInstance().getRosterUrl(), params);

            // An empty body or HttpUtils.failMessage is ignored. A missing errorCode throws and is
            // caught below.
            if (!TextUtils.isEmpty(result) && !result.equals(HttpUtils.failMessage)) {

                JSONObject response = new JSONObject(result);
                String message = response.optString("message");
                if (response.getInt("errorCode") == 0) {
                    JSONObject data = response.optJSONObject("data");
                    // A missing data object makes parseUserList return an empty list;
                    // data.optString then throws, so contacts are left unchanged.
                    ArrayList<UserSession2> contacts = parseUserList(data);
                    String version = data.optString("Version");
                    // The parsed list replaces the configuration's contacts, and then ShowContacts
                    // is posted.
                    ClientSession.rootNode.getConfig().contacts = contacts;
                    AppState.getSessionHandle().post(new TextParcels.ShowContacts());
                }
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
    }


    public void refreshConversations() {
        dataHolder.getSession().settings.refresh();
    }


    private ArrayList<UserSession2> parseUserList(JSONObject data) {
        // Refreshed on every call, because fillSortKey needs it.
        userCache = AppContextHolder.getInstance();
        ArrayList<UserSession2> contacts = null;
        try {
            contacts = new ArrayList<>();
            String version = data.optString("Version");
            JSONArray users = data.optJSONArray("userArray");
            if (users != null) {
                // Stored users are cleared only when userArray is present. A failure later in the
                // loop returns only the users read so far, and only those are saved.
                ChatDatabase.groupDao.deleteAllUsers();
                for (int i = 0; i < users.length(); i++) {
                    JSONObject userObj = users.getJSONObject(i);
                    if (userObj != null) {
                        UserSession2 user = new UserSession2();
                        user.userBuilder.setJid(userObj.optString("jid"));
                        // Optional fields are set only when their key exists and are left unset
                        // otherwise.
                        if (userObj.has("username")) {
                            user.userBuilder.setUsername(userObj.optString("username"));
                        }
                        if (userObj.has("nickname")) {
                            user.userBuilder.setNickname(userObj.optString("nickname"));
                        }
                        if (userObj.has("signature")) {
                            user.userBuilder.setSignature(userObj.optString("signature"));
                        }
                        if (userObj.has("big_avatar")) {
                            user.userBuilder.setPhotoUrl(userObj.optString("big_avatar"));
                        }
                        if (userObj.has("small_avatar")) {
                            user.userBuilder.setThumbUrl(userObj.optString("small_avatar"));
                        }
                        if (userObj.has("mobile")) {
                            user.userBuilder.setMobile(userObj.optString("mobile"));
                        }
                        if (userObj.has("email")) {
                            user.userBuilder.setEmail(userObj.optString("email"));
                        }
                        if (userObj.has("mobile")) {
                            user.userBuilder.setMobile(userObj.optString("mobile"));
                        }
                        // Each user gets its sort key and is then added to the list and saved.
                        contacts.add(fillSortKey(userCache, user));
                        ChatDatabase.groupDao.saveUser(user);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contacts;
    }



    /**
     * Puts the sort text in email and its initial in phone. Nickname wins over username, and a
     * user with neither, or a failed conversion, gets "#".
     */
    public static UserSession2 fillSortKey(AppContextHolder userCache, UserSession2 user) {
        try {
            if (!TextUtils.isEmpty(user.userBuilder.getNickname())) {
                user.email = userCache.toPinyin(user.userBuilder.getNickname()).toUpperCase();
            } else if (TextUtils.isEmpty(user.userBuilder.getUsername())) {
                user.email = "#";
            } else {
                user.email = userCache.toPinyin(user.userBuilder.getUsername()).toUpperCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
            user.email = "#";
        }
        // The initial is the first character if it is A to Z, otherwise "#": "ZHANG" gives "Z",
        // while "#" or "3X" gives "#". An empty sort text throws here, outside the try.
        if (user.email.substring(0, 1).matches("[A-Z]")) {
            user.phone = user.email.substring(0, 1).toUpperCase();
        }  else {
            user.phone = "#";
        }

        return user;
    }




}
