// Stand-in for the Weex SDK's WXDomObject (a node of a Weex page; the app reads nothing from it).
package com.taobao.weex.dom;

public class WXDomObject {
}
