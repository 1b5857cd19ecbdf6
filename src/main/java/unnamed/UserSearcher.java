/*
 * Finds users and groups matching a query in four sources: a remote search by jid, the locally
 * stored contacts, a remote org-user search endpoint and the cached group list. Each search builds
 * a new list of UserSearchResult; the two remote searches catch exceptions and return whatever was
 * collected, possibly nothing. Results from several searches can be merged and passed to
 * removeDuplicates, which keeps the first entry for each jid. Every search method dereferences
 * ClientSession.rootNode and its current user, config or network, so these must be set before
 * calling.
 */
package unnamed;

import android.text.TextUtils;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSearcher {
    /**
     * Keeps order and the first occurrence of each jid by scanning the kept list for every input
     * entry, so the cost grows with the square of the size; e.g. jids [a, b, a] give [a, b]. A
     * kept entry with a null jid throws on the next comparison.
     */
    public List<UserSearchResult> removeDuplicates(ArrayList<UserSearchResult> oldList) {
        ArrayList<UserSearchResult> newList = new ArrayList<>();
        for (int i = 0; i < oldList.size(); i++) {
            Boolean exists = false;
            UserSearchResult userSearchResult = oldList.get(i);
            for (UserSearchResult it : newList) {
                if (it.jid.equals(userSearchResult.jid)) {
                    exists = true;
                }
            }
            if (!exists) {
                newList.add(userSearchResult);
            }
        }
        return newList;
    }

    public ArrayList<UserSearchResult> searchUsersRemote(String query) {
        ArrayList<UserSearchResult> searchResultList = new ArrayList<>();
        try {
            Map<String, String> params1 = new HashMap<String, String>();
            // Session id and query are sent as plain parameters with type fixed to jid; no token
            // is added here, unlike in searchOrgUsers.
            params1.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
            params1.put("q", query);
            params1.put("type", "jid");
            String url = ApiUrls.getInstance().getSearchPersonUrl();
            String strResult = HttpUtils.getWithParams(url, params1);
            JSONObject jsonObject = new JSONObject(strResult);
            // Success here is errorCode 0, a missing field also reading as 0 through optInt; the
            // other endpoints use a code field instead.
            int errorCode = jsonObject.optInt("errorCode");
            if (errorCode == 0) {
                final JSONArray arrayData = jsonObject.getJSONArray("data");
                List<UserSession2> userSession2s = ClientSession.rootNode.getConfig().contacts;
                // Contact jids go into a set so each result's contact check is one lookup instead
                // of a rescan of the contact list.
                Set<String> contactList = new HashSet<>();
                for (UserSession2 userSession : userSession2s) {
                    contactList.add(userSession.userBuilder.getJid());
                }

                if (arrayData != null || arrayData.length() > 0) {
                    for (int index = 0; index < arrayData.length(); index++) {
                        JSONObject searchUser = arrayData.getJSONObject(index);
                        UserSearchResult userSearchResult = new UserSearchResult();
                        userSearchResult.jid = searchUser.optString("jid");
                        // name and avatarUrl stay null when their field is absent, unlike jid,
                        // which becomes an empty string through optString.
                        if (searchUser.has("name")) {
                            userSearchResult.name = searchUser.optString("name");
                        }
                        if (searchUser.has("small_avatar")) {
                            userSearchResult.avatarUrl = searchUser.optString("small_avatar");
                        }
                        if (contactList.contains(userSearchResult.jid)) {
                            userSearchResult.isContact = 1;
                        }
                        userSearchResult.isGroup = false;
                        searchResultList.add(userSearchResult);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing data array or an unparsable response, is logged and
            // the results parsed so far are returned.
            Logger2.logException("SearchUserAccurate Exception", e.getLocalizedMessage(), e);
        }
        return searchResultList;

    }

    public List<UserSearchResult> searchLocalUsers(String query) {
        List<UserSession2> userSession2s = ClientSession.rootNode.getConfig().contacts;
        ArrayList<UserSearchResult> userSearchResultList = new ArrayList<>();
        for (UserSession2 it : userSession2s) {
            // Matches when the query is a case-sensitive substring of any non-empty jid, username,
            // nickname or mobile; && binds tighter than ||, so each field is tested on its own.
            // E.g. query "13" matches a contact whose mobile contains 13 even if no name does, and
            // an empty query matches every contact with any non-empty field.
            if (!TextUtils.isEmpty(it.userBuilder.getJid()) && it.userBuilder.getJid().contains(query)
                    || !TextUtils.isEmpty(it.userBuilder.getUsername()) && it.userBuilder.getUsername().contains(query)
                    || !TextUtils.isEmpty(it.userBuilder.getNickname()) && it.userBuilder.getNickname().contains(query)
                    || !TextUtils.isEmpty(it.userBuilder.getMobile()) && it.userBuilder.getMobile().contains(query)) {
                UserSearchResult userSearchResult = new UserSearchResult();
                userSearchResult.jid = it.userBuilder.getJid();
                // The name is always the nickname, even when the match came from another field, so
                // it may be empty.
                userSearchResult.name = it.userBuilder.getNickname();
                userSearchResult.isGroup = false;
                // Marked as a contact because every entry here comes from the stored contact list.
                userSearchResult.isContact = 1;
                // Prefers the photo url and falls back to the thumbnail url when it is empty.
                userSearchResult.avatarUrl = TextUtils.isEmpty(it.userBuilder.getPhotoUrl()) ? it.userBuilder.getThumbUrl() : it.userBuilder.getPhotoUrl();
                userSearchResultList.add(userSearchResult);
            }
        }
        return userSearchResultList;

    }

    public List<UserSearchResult> searchOrgUsers(String query) {
        ArrayList<UserSearchResult> searchResultList = new ArrayList<>();
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("input", query);
            params.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
            // The token is SHA-1 of a fixed prefix, the raw query, a constant and the session id,
            // in that order; it covers exactly the input and xsid values placed in params.
            String param = "searchOrgUser" + query + "YOUR_SEARCH_TOKEN_SECRET" + ClientSession.rootNode.currentUser.getStoredXsid();
            param = StringUtil.hash(param, "SHA-1");
            params.put("token", param);

            String url = ApiUrls.getInstance().getSearchOrgUserUrl();
            String strResult = HttpUtils.getWithParams(url, params);
            JSONObject jsonObject = new JSONObject(strResult);
            Logger2.logError("getOrgResultFromServer:" + strResult);
            // Success is code "0" compared as a string; any other code yields an empty list.
            if (jsonObject.optString("code").equals("0")) {
                final JSONArray arrayData = jsonObject.optJSONArray("data");
                if (arrayData != null && arrayData.length() > 0) {
                    for (int i = 0; i < arrayData.length(); i++) {
                        JSONObject sub = arrayData.optJSONObject(i);
                        UserSearchResult userSearchResult = new UserSearchResult();
                        userSearchResult.jid = sub.optString("jid");
                        userSearchResult.name = sub.optString("name");
                        // isContact stays at its default 0 here, as these results are not checked
                        // against the contact list.
                        userSearchResult.isGroup = false;
                        // Prefers the small avatar and falls back to the big one, the reverse
                        // order of searchGroups.
                        userSearchResult.avatarUrl = TextUtils.isEmpty(sub.optString("small_avatar")) ? sub.optString("big_avatar") : sub.optString("small_avatar");
                        searchResultList.add(userSearchResult);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return searchResultList;
    }

    public List<UserSearchResult> searchGroups(String query) {
        ArrayList<UserSearchResult> searchResultList = new ArrayList<>();
        // Walks every cached group by key, in the iteration order of the cache map.
        for (String groupID : ClientSession.rootNode.getNetwork().cache.keySet()) {
            GroupInfo groupInfo = ClientSession.rootNode.getNetwork().cache.get(groupID);
            if (!TextUtils.isEmpty(groupInfo.firstLetter)) {
                groupInfo.firstLetter = (String) LetterIndexUtils.buildLetterIndex(AppContextHolder.getInstance(), groupInfo.name, null, null).get(LetterIndexUtils.firstLetterKey);
            }
            PIMEGroup.Group g = groupInfo.detail.getGroup();
            // Groups flagged as deleted (isDeleted 1) are skipped; an unset flag counts as not
            // deleted.
            if (g.hasIsDeleted() && g.getIsDeleted() == 1) {
                continue;
            }
            // Case-sensitive substring match on the group name alone; an empty query matches every
            // group that is not deleted.
            if (g.getName().contains(query)) {
                UserSearchResult userSearchResult = new UserSearchResult();
                userSearchResult.jid = g.getGroupJid();
                userSearchResult.name = g.getName();
                // The group jid goes into the jid field, so removeDuplicates compares user and
                // group jids alike.
                userSearchResult.isGroup = true;
                // Prefers the big avatar and falls back to the small one when it is empty.
                userSearchResult.avatarUrl = TextUtils.isEmpty(g.getBigAvatar()) ? g.getSmallAvatar() : g.getBigAvatar();
                searchResultList.add(userSearchResult);
            }
        }
        return searchResultList;

    }
}
