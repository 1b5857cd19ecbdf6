/*
 * Saves a group notice to the server. It stamps the Notice with the current user's display name
 * and the current time. It then wraps title, content, author and date as JSON and posts them with
 * the session ids and a signature token. The finally block always tells the handler: what 3 with
 * the updated Notice on errorCode 0, otherwise what 4 with errorMessage. errorMessage is filled
 * only for code 30020001.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 群公告保存
 */
public class NoteSaveTask implements Runnable {
	private Handler handler;
	private Notice item = null;

	public NoteSaveTask(Handler handler, Notice group) {
		this.handler = handler;
		this.item = group;
	}

	@Override
	public void run() {
		Map<String, String> params = null;
		String result = "";
		// Starting at failure means an exception, the fail sentinel or any unlisted error code all
		// report 4.
		int event = 4; // 4: 保存失败, 3: 保存成功
		String errorMessage = "";
		try {
			params = new HashMap<String, String>();
			params.put("Title", item.title);
			params.put("Content", item.content);
			String jid = ClientSession.rootNode.currentUser.userBuilder.getJid();
			String nick = UserInfoCache.getInstance().getDisplayName(jid);
			if (!TextUtils.isEmpty(nick)) {
				// The Notice itself is updated before the request, so it keeps the new author and
				// time even if saving fails.
				item.author = nick;
				params.put("Author", nick);
			} else {
				item.author = "";
				params.put("Author", "");
			}
			String time = GroupNoticeDbHelper.dateFormat.format(new Date());
			item.modifiedDate = time;
			item.time = item.parseTime(GroupNoticeDbHelper.dateFormat);
			params.put("ModifiedDate", time);
			// result first holds the JSON notice body, then is reused for the HTTP response.
			result = new JSONObject(params).toString();
			params = new HashMap<String, String>();
			params.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
			params.put("jid", ClientSession.rootNode.currentUser.userBuilder.getJid());
			params.put("id", item.noticeId);
			params.put("roomJid", item.groupJid);
			params.put("content", result);
			// The token is computed over the other five fields and added afterwards, so it is not
			// part of what it signs.
			String token = ContactUtils.sign(params, "YOUR_TOKEN_SALT");
			params.put("token", token);
			result = HttpUtils.postForm(
					ApiUrls.getInstance().getUpdateNoticeUrl(), params);
			// The sentinel reply is not parsed, leaving event at 4.
			if (!HttpUtils.failMessage.equals(result)) {
				JSONObject jsonObject = new JSONObject(result);
				int errorCode = jsonObject.getInt("errorCode");
				switch (errorCode) {
				case 0:
					event = 3;
					break;
				case 30020001:
					errorMessage = jsonObject.optString("errorMessage");
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (handler != null) {
				Message message = handler.obtainMessage();
				message.what = event;
				if (event == 3) {
					message.obj = item;
				} else {
					message.obj = errorMessage;
				}
				handler.sendMessage(message);
			}
		}
	}
}
