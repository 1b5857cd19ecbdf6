/*
 * Serializable action entry with a type code, a jump type, a title, a URL, an enabled flag and
 * nested child actions.
 */
package com.dalsalix.messenger.message;

import java.io.Serializable;
import java.util.ArrayList;

public class MessageAction implements Serializable {

    public static String jumpWeex = "jump_weex";
    public static String jumpWebview = "jump_webview";
    public static String requestHeader = "request_header";

    public int actionType;
    /**
     * Defaults to the jump_webview constant.
     */
    public String jumpType = jumpWebview;
    public String title;
    public String url;
    public boolean enabled = false;
    public ArrayList<MessageAction> children = new ArrayList<>();
}
