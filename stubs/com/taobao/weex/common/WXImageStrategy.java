// Stand-in for the Weex SDK's WXImageStrategy (how an image is to be loaded; the app reads nothing from it).
package com.taobao.weex.common;

public class WXImageStrategy {
}
