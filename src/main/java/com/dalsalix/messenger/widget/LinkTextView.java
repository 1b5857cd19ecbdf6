/*
 * Handles taps on links in its own text without a movement method. A down on a clickable span
 * selects it and starts a long-press timer; an up opens the link unless the long press already
 * fired. Web links open through an ACTION_VIEW intent, are logged to analytics and are reported to
 * an optional listener, and links on the app's domain first gain the session xsid and a
 * from=android marker. Other clickable spans run their own onClick.
 */
package com.dalsalix.messenger.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.util.Locale;

import unnamed.AnalyticsFacade;
import unnamed.ClientSession;

public class LinkTextView extends TextView {

	public LinkTextView(Context context) {
		super(context);
	}

	public LinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		TextView widget = this;
		Object text = widget.getText();
		if (text instanceof Spannable) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_DOWN) {
				// Converts the touch point to layout coordinates by removing padding and adding
				// scroll. It then maps the point to a line and a character offset to find spans at
				// that offset.
				int x = (int) event.getX();
				int y = (int) event.getY();

				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();

				x += widget.getScrollX();
				y += widget.getScrollY();

				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);

				Spannable spannable = (Spannable) text;
				final ClickableSpan[] link = spannable.getSpans(off, off,
						ClickableSpan.class);

				if (link.length != 0) {

					if (action == MotionEvent.ACTION_UP) {
						// The anonymous Runnable is invoked directly with run(), so it executes
						// synchronously inside the touch event.
						new Runnable() {

							@Override
							public void run() {

								if (!hasPerformedLongPress) {
									// This is a tap, so remove the longpress
									// check
									removeLongPressCallback();

									String url = null;
									if (null != link[0]
											&& (link[0] instanceof URLSpan)) {
										url = ((URLSpan) link[0]).getURL();
									}
									if (!TextUtils.isEmpty(url)
											&& (url.startsWith("http://") || url
													.startsWith("https://"))) {
										// Only URLs containing the domain text get the xsid and
										// the marker. After appendXsidUrl, a URL that has a query
										// gets "&from=android", the bare site root gets
										// "?from=android", and any other path gets
										// "/?from=android".
										if (url.indexOf("messenger.example") >= 0) {
											url = appendXsidUrl(url);
											if (url.indexOf("?") != -1)
												url = url + "&from=android";
											else {
												if (url.equals("http://www.messenger.example/")
														|| url.equals("https://www.messenger.example/"))
													url = url + "?from=android";
												else
													url = url
															+ "/?from=android";
											}
										}
										Intent it = new Intent();
										it.setAction(Intent.ACTION_VIEW);
										it.setData(Uri.parse(url));

										getContext().startActivity(it);

										AnalyticsFacade.getInstance().logEventWithLabel(
												getContext(), url, null, "");

										if (onLinkClickListener != null) {
											onLinkClickListener.onLinkClick(url);
										}
									} else {
										// Spans that are not web links run their own onClick; any
										// exception they throw is printed.
										try {
											link[0].onClick(widget);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}

							}
						}.run();

					} else if (action == MotionEvent.ACTION_DOWN) {
						// A new press clears the long-press flag and selects the span's text as
						// visual feedback.
						hasPerformedLongPress = false;
						setPressed(true);
						checkForLongClick();
						Selection.setSelection(spannable,
								spannable.getSpanStart(link[0]),
								spannable.getSpanEnd(link[0]));
					}
					// Touches on a link are consumed; all other touches go to TextView's default
					// handling.
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Adds the stored xsid only to https URLs on the domain or its subdomains that do not end with
	 * the bare domain. Page-like endings such as .html or a trailing slash get "?xsid=" directly.
	 * Other URLs get it after "?" or "&", unless the same xsid is already present. Example: a path
	 * ending in .html gains "?xsid=S", and the caller then appends "&from=android".
	 */
	private String appendXsidUrl(String url) {
		String xsid = ClientSession.rootNode.currentUser.getStoredXsid();
		// 此处开始判断是否是向服务器请求。是，则加xsid
		if (url.startsWith("https://") && isMessengerHost(url)
				&& !url.endsWith("messenger.example")) {
			if (url.endsWith(".do") || url.endsWith(".htm")
					|| url.endsWith(".html") || url.endsWith(".jsp")
					|| url.endsWith(".php") || url.endsWith(".action")
					|| url.endsWith("messenger.example/")) {// 页面请求方式
				url += "?xsid=" + xsid;
			} else {

				if (!url.contains("xsid=" + xsid)) {
					url += (url.contains("?") ? "&" : "?") + "xsid=" + xsid;
				}
			}
		}
		return url;
	}

	private static boolean isMessengerHost(String url) {
		// Compares the parsed host rather than the raw string, so the domain appearing only in the
		// path or query does not match. A URL with no host returns false.
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return host.equals("messenger.example")
				|| host.endsWith(".messenger.example");
	}

	/**
	 * Long-press runnable, created lazily on the first down and reused afterwards.
	 */
	private CheckForLongPress pendingCheckForLongPress;
	/**
	 * Set when the delayed check performed a long click; the following up then skips opening the
	 * link.
	 */
	private boolean hasPerformedLongPress;

	private void checkForLongClick() {
		if (pendingCheckForLongPress == null) {
			pendingCheckForLongPress = new CheckForLongPress();
		}
		postDelayed(pendingCheckForLongPress,
				ViewConfiguration.getLongPressTimeout());
	}

	private void removeLongPressCallback() {
		if (pendingCheckForLongPress != null) {
			removeCallbacks(pendingCheckForLongPress);
		}
	}

	class CheckForLongPress implements Runnable {
		public void run() {
			// Counts as a long press only if the view is still pressed and a long-click listener
			// handled the click.
			if (isPressed() && performLongClick()) {
				hasPerformedLongPress = true;
			}
		}
	}

	private OnLinkClickListener onLinkClickListener = null;

	public void setOnLinkClickListener(OnLinkClickListener listener) {
		this.onLinkClickListener = listener;
	}

	public interface OnLinkClickListener {
		public void onLinkClick(String url);
	}
}
