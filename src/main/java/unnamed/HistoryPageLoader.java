/*
 * Loads one page of group notices, from the local database when possible and otherwise from the
 * notices HTTP endpoint, and hands it to a handler. run asks the database for up to 10 notices
 * older than the last shown one, or older than now. If forceRemote is set or nothing is saved,
 * fetchPage posts a signed request, parses and sorts the items, saves them, and may raise the
 * new-notice flag. When a handler is set, finally sends it the list, which is empty after an
 * error: what 5 for the first page (start 0) and 1 for later pages.
 */
package unnamed;

import android.os.Handler;

import com.dalsalix.messenger.ui.account.AccountPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 群公告分页查询
 */

public class HistoryPageLoader implements Runnable {

    private String roomJid;
    /**
     * Zero marks the first page; it also picks the database flag, the message code and whether the
     * new-notice check runs.
     */
    private int start = 0;
    private Handler handler;
    private boolean forceRemote = false;
    private Notice lastItem;

    public HistoryPageLoader(String groupJid, boolean noCache, int start, Handler callback,Notice lastOne) {
        this.roomJid = groupJid;
        this.forceRemote = noCache;
        this.start = start;
        this.handler = callback;
        this.lastItem = lastOne;
    }

    @Override
    public void run() {
        ArrayList<Notice> results = new ArrayList<Notice>();
        try {
            long lastTime = System.currentTimeMillis();
            // Paging is by time: each page asks for notices older than the last one the caller
            // holds.
            if (lastItem != null)
                lastTime = lastItem.time;
            ArrayList<Notice> saved = ChatDatabase.orgDao.getNotices(roomJid,
                    lastTime, 10, start == 0);
            if (forceRemote || saved == null || saved.size() == 0) {
                // we need to retrieve from the remote server
                if (saved == null || saved.size() == 0) {
                    // clear the new notice flag
                    AccountPrefs.getInstance().setGroupNoticeFlag(false, roomJid);
                }
                // On a forced refresh, saved rows are ignored and only server items are returned.
                fetchPage(results);
            } else {
                results.addAll(saved);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (handler != null) {
                android.os.Message message = this.handler.obtainMessage();
                if (start == 0)
                    message.what = 5;
                else
                    message.what = 1;
                message.obj = results;
                this.handler.sendMessage(message);
            }
        }
    }

    /**
     * 分页查询群通告
     */
    private void fetchPage(ArrayList<Notice> notices) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("jid", ClientSession.rootNode.currentUser.userBuilder.getJid());
        params.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
        params.put("roomJid", roomJid);
        // The token covers jid, xsid and roomJid; start is added after signing, so it is not part
        // of the signature.
        params.put("token", ContactUtils.sign(params, "YOUR_SIGN_KEY"));
        params.put("start", String.valueOf(start));
        String data = HttpUtils.postForm(ApiUrls.getInstance().getNoticesUrl(), params);
        if (!HttpUtils.failMessage.equals(data)) {
            JSONObject result = new JSONObject(data);
            if (result != null && result.has("errorCode")
                    && result.getInt("errorCode") == 0) {
                JSONObject container = result.getJSONObject("data");
                JSONArray items = container.getJSONArray("items");
                ArrayList<String> ids = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    Notice notice = new Notice();
                    notice.setGroupJid(roomJid);
                    notice.parseJson(item);
                    notices.add(notice);
                    ids.add(notice.noticeId);
                }

                // Sorted by Notice's own ordering before saving and returning.
                Collections.sort(notices);
                ArrayList<String> localIds = null;
                // Local IDs are read before saveNotices, so the new items are not yet among them;
                // the check runs only on the first page while the flag is not already set.
                if (!AccountPrefs.getInstance().hasNewGroupNotice(roomJid)
                        && start == 0)
                    localIds = ChatDatabase.orgDao.getNoticeIds();

                ChatDatabase.orgDao.saveNotices(notices);
                if (localIds != null) {
                    // set the flag of new group notice
                    for (String id : ids) {
                        if (!localIds.contains(id)) {
                            AccountPrefs.getInstance()
                                    .setGroupNoticeFlag(true, roomJid);
                            break;
                        }
                    }
                }
            }
        }

    }
}
