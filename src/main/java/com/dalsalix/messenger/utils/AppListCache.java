/*
 * Caches a categorized app list as raw JSON in preferences, together with the time it was stored,
 * and parses it into Category and App objects on each read. checkUpdate runs on the TaskExecutor
 * and calls the inherited request when the stored time is older than getUPDATEDELAY() or isValue()
 * is false. The storage keys come from getListKey and getListExpireKey in the base class.
 * handleResource returns a local index.html under the web patch path when one exists, or else the
 * default URL, and starts a background WebPatchManager.checkAndUpdate.
 */
package com.dalsalix.messenger.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppListModel;
import unnamed.PreferenceUtils;
import unnamed.TaskExecutor;
import unnamed.WebPatchManager;

public class AppListCache extends ListCacheBase {

    private final String APPLISTCACHETIME = "applistcachetime";

    private final String APPLISTCACHE = "applistcache";

    @Override
    protected String expireKey() {
        return "applistcachetime";
    }

    @Override
    protected String key() {
        return "applistcache";
    }

    public void put(String listjson) {
        long nowTime = System.currentTimeMillis();

        // The JSON is stored unparsed, so text that will not parse is accepted here and only shows
        // up later as a null result from get; the timestamp written next is what checkUpdate
        // measures age from.
        PreferenceUtils.getInstance().putString(getListKey(), listjson);
        PreferenceUtils.getInstance().putLong(getListExpireKey(), nowTime);
    }

    public ArrayList<AppListModel.Category> get() {
        String listJson = PreferenceUtils.getInstance().getString(getListKey(), null);
        ArrayList<AppListModel.Category> list = null;
        // Null comes back both when nothing is stored and when parseApplishData rejects the stored
        // text, so callers cannot tell these two cases apart.
        if (!TextUtils.isEmpty(listJson)) {
            list = parseApplishData(listJson);
        }
        return list;
    }


    public void checkUpdate(final Context context,final String url, final double lat, final double lon) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // A missing timestamp defaults to 0, so the elapsed time equals the current epoch
                // millis and counts as expired. Example: stored at 1,000,000, now 1,600,000 and a
                // delay of 500,000 give 600,000 > 500,000, so a request is made.
                boolean isExpire = (System.currentTimeMillis() - PreferenceUtils.getInstance().getLong(getListExpireKey(), 0) > getUPDATEDELAY());
                if (isExpire || !isValue()) {
                    request(context,url, lat, lon);
                }
            }
        });
    }

    public String handleResource(Context context,String defaultUrl){
        // The local URL is resolved before the update task is queued, so this call returns the
        // patch present now; anything checkAndUpdate changes can only be seen by a later call.
        String url = getUrl(defaultUrl);
        initWebResource(context,defaultUrl);
        return url;
    }

    /**
    * Description:获得url
    *
    */
    private String getUrl(String defaultUrl) {
        String url = defaultUrl;

        String settingUrl = WebPatchManager.getPatchPath();
        if (!TextUtils.isEmpty(settingUrl)) {
            // The index.html file must sit directly in the patch directory; an empty path or a
            // missing file keeps the default URL, while a found file becomes a file URI string.
            File webIndex = new File(settingUrl, "index.html");
            if (webIndex.exists()) {
                url = Uri.fromFile(webIndex).toString();
            }
        }
        return url;

    }

    /*
    * Description:初始化web资源
    *
    */
    private void initWebResource(final Context context,final String remoteUrl) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor so that checking and updating the patch does not block the
                // caller.
                WebPatchManager.checkAndUpdate(context,remoteUrl);
            }
        });
    }

    /**
     * Only a response whose code is "0" yields a list. Any other or missing code, or any exception
     * (a missing data, List or appList key, or an entry that is not an object), returns null and
     * drops the categories built so far. Scalar fields use opt*, so a missing field becomes "" or
     * 0 instead of failing. Example: {"code":"0","data":{"List":[]}} gives an empty list, not
     * null.
     */
    private ArrayList<AppListModel.Category> parseApplishData(String responseDecrypt) {
        try {
            ArrayList<AppListModel.Category> categorys = new ArrayList<AppListModel.Category>();
            JSONObject googleObj = new JSONObject(responseDecrypt);
            String errorCode = googleObj.optString("code");
            if ("0".equals(errorCode)) {
                JSONObject appobj = googleObj.getJSONObject("data");
                JSONArray jsonArray = appobj.getJSONArray("List");
                for (int i = 0; i < jsonArray.length(); i++) {
                    AppListModel.Category category = new AppListModel.Category();
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    category.setName(jsonObj.optString("name"));
                    JSONArray jarray = jsonObj.getJSONArray("appList");
                    for (int j = 0; j < jarray.length(); j++) {
                        JSONObject jj = jarray.getJSONObject(j);
                        AppListModel.App app = new AppListModel.App();
                        app.setPosition(jj.optInt("position"));
                        app.setIcon(jj.optString("icon"));
                        app.setNum(jj.optInt("num"));
                        app.setTitle(jj.optString("title"));
                        app.setName(jj.optString("name"));
                        app.setSeq(jj.optInt("seq"));
                        app.setUrl(jj.optString("url"));
                        app.setNote(jj.optString("note"));
                        app.setView(jj.optString("view"));
                        app.setWeexUrl(jj.optString("weexUrl"));
                        app.setNoticeManage(jj.optString("noticeManage"));
                        category.getAppList().add(app);
                    }
                    categorys.add(category);
                }
                return categorys;
            }
        } catch (Exception e) {
        }
        return null;
    }

}
