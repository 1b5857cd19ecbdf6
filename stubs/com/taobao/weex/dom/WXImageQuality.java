// Stand-in for the Weex SDK's WXImageQuality.
package com.taobao.weex.dom;

public enum WXImageQuality {
    ORIGINAL
}
