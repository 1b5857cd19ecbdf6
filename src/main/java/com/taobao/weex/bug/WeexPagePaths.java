/*
 * Builds local file URLs for Weex page bundles stored under the cache manager's directory, and
 * maps remote bundle URLs to those cached copies when they exist. A single eagerly created
 * instance serves all callers. The relative paths are fixed, and the config URL depends on the
 * session token.
 */
package com.taobao.weex.bug;

import android.text.TextUtils;

import unnamed.FileUtils2;
import unnamed.SessionState;
import unnamed.WeexCacheManager;

public class WeexPagePaths {
    private static final WeexPagePaths instance = new WeexPagePaths();

    private final String payListPath = "weex/views/home/payList.js";
    private final String myChildPath = "weex/views/mine/myChild.js";
    /**
     * The trailing question mark lets callers append query parameters directly; the same holds for
     * the two login paths below.
     */
    private final String orderDetailPath = "weex/views/home/orderDetail.js?";
    private final String feedbackPath = "weex/views/mine/feedback.js";
    private final String bindPhonePath = "weex/views/login/bindPhone.js?";
    private final String currentPhonePath = "weex/views/login/currentPhone.js?";
    private final String customCarePath = "weex/views/mine/customCare.js";

    public static WeexPagePaths getInstance() {
        return instance;
    }

    private WeexPagePaths() {
    }

    public String getPayListPath() {
        return toFileUrl(payListPath);
    }

    public String getMyChildPath() {
        return toFileUrl(myChildPath);
    }

    public String getBindPhonePath() {
        return toFileUrl(bindPhonePath);
    }

    public String getCurrentPhonePath() {
        return toFileUrl(currentPhonePath);
    }

    public String getFeedbackPath() {
        return toFileUrl(feedbackPath);
    }

    public String getCustomCarePath() {
        return toFileUrl(customCarePath);
    }

    public String getOrderDetailPath() {
        return toFileUrl(orderDetailPath);
    }

    // Points the path at the locally cached bundle when that file exists.
    public String resolvePath(String path) {
        if (!TextUtils.isEmpty(path) && path.split("/dist/").length > 1) {
            String relativePath = path.split("/dist/")[1];
            String filePath = String.format("%s/%s",
                    WeexCacheManager.INSTANCE.getWeexPath(), relativePath);
            if (FileUtils2.fileExists(filePath)) {
                path = toFileUrl(relativePath);
            }
        }
        return path;
    }

    private String toFileUrl(String relativePath) {
        return String.format("file://%s/%s", WeexCacheManager.INSTANCE.getWeexPath(),
                relativePath);
    }

    public String getConfigUrl() {
        if ("preChannel".equals(SessionState.getInstance().getToken())) {
            return "https://office-weex.app.example/config.txt";
        }
        return "https://weex.app.example/config.txt";
    }
}
