// Stand-in for the Weex SDK's WXModule: the base of native modules a Weex page calls.
package com.taobao.weex.common;

public abstract class WXModule {
}
