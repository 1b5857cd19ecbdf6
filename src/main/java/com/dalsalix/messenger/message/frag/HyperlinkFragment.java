/*
 * Renders hyperlink chat messages as styled, clickable links. bindView takes the message's
 * hyperlink text and render list and passes them to buildStyledLinks. That method replaces each
 * render's key name with an HTML anchor and gathers a style map per href, plus the rewritten text
 * under "html". bindView turns the HTML into spans, then swaps each URLSpan for a StyledLinkSpan
 * that carries the colour and underline from that href's map. A tap on a link opens WeexActivity,
 * on the order detail page when the URL holds all three order parameters.
 */
package com.dalsalix.messenger.message.frag;
import com.taobao.weex.bug.WeexPagePaths;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.message.MessageRenderer;
import com.taobao.weex.bug.WeexActivity;
import com.taobao.weex.bug.WeexPagePaths;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import unnamed.ChatMessage;
import unnamed.ResourceIds;

public class HyperlinkFragment extends MessageFragment implements MessageRenderer {

	@Override
	public String getType() {
		return "text/hyperlink";
	}

	@Override
	public View createView(ChatMessage message, int direction) {
		View v = null;
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Direction 1 inflates the left layout and direction 2 the right one; any other value
		// returns null.
		if (direction == 1) {
			v =  inflater.inflate(ResourceIds.layout.chat_message_hyperlink_left, null);
		} else if (direction == 2) {
			v =  inflater.inflate(ResourceIds.layout.chat_message_hyperlink_right, null);
		}
		return v;
	}

	@Override
	public void bindView(View v, ChatMessage message, int direction) {
		super.bindPeerInfo(v, message, direction);
		// Any exception in parsing or span rebuilding is caught and printed, so the view keeps
		// whatever text was set before the failure.
		try {
			PIMEMessage.BodyHyperlinkTxt hyperlinkTxtBody = message.getHyperlinkTxtBody();
			TextView textView = (TextView) v.findViewById(ResourceIds.id.content);

			// An empty hyperlink text leaves the TextView's text untouched.
			if (!TextUtils.isEmpty(hyperlinkTxtBody.getHyperlinkTxt())) {
				//解析超链接数据,返回带样式的超连接
				Map result = parseHyperlinks(hyperlinkTxtBody.getHyperlinkTxt(),hyperlinkTxtBody.getRendersList());

				// Html.fromHtml turns each anchor from buildStyledLinks into a URLSpan whose URL
				// equals the href, which is also the key of that link's style map.
				textView.setText(Html.fromHtml(result.get("html").toString()));
	            textView.setMovementMethod(LinkMovementMethod.getInstance());
				//重新设置Span 来覆盖原有的样式
				CharSequence text = textView.getText();
				if (text instanceof Spannable) {
	                int end = text.length();
	                Spannable sp = (Spannable)textView.getText();
	                URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
	                // The copy keeps the characters, and clearing its spans drops the default
	                // URLSpans so only StyledLinkSpan styling and click handling apply.
	                SpannableStringBuilder style=new SpannableStringBuilder(text);
	                style.clearSpans();//should clear old spans
	                for(URLSpan url : urls){
						//从解析结果中获取样式
						Map<String,Object> styleMap = (Map<String,Object>)result.get(url.getURL());
						String color = null;
						// These defaults apply when the URL has no style map, for example when its
						// style JSON failed to parse: colour falls back in updateDrawState,
						// underline is on and font size is 0.
						boolean	underline = true;
						int font = 0;
						if (styleMap != null) {
							if (styleMap.containsKey("color")) {
								color = (String)styleMap.get("color");
							}
							if (styleMap.containsKey("underline")) {
								underline = (boolean)styleMap.get("underline");
							}
							if (styleMap.containsKey("font")) {
								font = (int)styleMap.get("font");
							}
						}

		                // Start and end are read from the original spannable, which has the same
		                // characters as the copy.
		                style.setSpan(new StyledLinkSpan(getActivity(), url.getURL(),color,underline,font), sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	                }
	                textView.setText(style);
	            }

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Map parseHyperlinks(String srcText,List<PIMEMessage.IMERender> renderList)throws Exception{
		Map map = buildStyledLinks(srcText,renderList);
		return map;
	}
	
	/** 按顺序将关键字替换为html超链接，并收集各超链接的样式
	 * 支持的样式包括： 下划线-underline  字体颜色-color  字体-font
	 * @return Map<url,Map<key,value>> eg.<linkurl,Map<color,red>>，另含"html"键对应替换后的文本
	 */
	public Map buildStyledLinks(String srcText,List<PIMEMessage.IMERender> linkList){
		// A style map is stored only when the render's style JSON parses, so hrefs without one get
		// no entry.
		Map resultMap = new HashMap<String,Map>();
		try {
			for (int i = 0; i < linkList.size(); i++) {
				PIMEMessage.IMERender link = linkList.get(i);
				String start = link.getKeyName();
				String display = link.getDisplay();
				String hyperlink = link.getUrl();
				if(!TextUtils.isEmpty(hyperlink)) {
					if (!hyperlink.startsWith("http")) {
						hyperlink = "http://" + hyperlink;
					}
				}
				String imageUrl = link.getImageUrl();
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("<a href=\"");
				if(!TextUtils.isEmpty(hyperlink)) {
					stringBuilder.append(hyperlink);
				}
				stringBuilder.append("\">").append(display).append("</a>");
				// Every occurrence of the key name is replaced, and renders are applied in list
				// order.
				srcText = srcText.replace(start, stringBuilder.toString());
				
				JSONObject style = null;
				try {
					style = new JSONObject(link.getStyleJson());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (style != null) {
					String color = style.optString("color");
					int font = style.optInt("font");
					// optBoolean gives false when the key is absent, so a parsed style without
					// "underline" turns the underline off, unlike the true default in bindView.
					boolean underline = style.optBoolean("underline");
					Map styleMap = new HashMap<String,Object>();
					if (!TextUtils.isEmpty(color)) {
						styleMap.put("color", color);
					}
					// Non-positive font values are left out, so bindView keeps its 0 default.
					if (font > 0) {
						styleMap.put("font",font);
					}
					styleMap.put("underline",underline);
					if (!TextUtils.isEmpty(imageUrl)) {
						styleMap.put("imageUrl",imageUrl);
					}
					resultMap.put(hyperlink, styleMap);
				}
			}

			// Each newline becomes two <br/> tags, because Html.fromHtml does not keep plain line
			// breaks.
			resultMap.put("html",srcText.replace("\n","<br/><br/>"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultMap;
	}

	private static class StyledLinkSpan extends ClickableSpan{
		private String url;
		private Context context;
		private String color;
		private boolean underlined = true;
		private int fontSize = 0;
		
		StyledLinkSpan(Context context,String url,String color,boolean underlined,int fontSize){
			this.context = context;
			this.url = url;
			this.color = color;
			this.underlined =underlined;
			this.fontSize = fontSize;
		}
		
		@Override
		public void onClick(View widget) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(url);
			if(!url.contains("?")){
				buffer.append("?");
			}
			buffer.append("&titlebarVisible=1");
			
			// The three names are matched as substrings anywhere in the URL. When all three occur,
			// only the query string, including titlebarVisible=1, is appended to the order detail
			// path; otherwise WeexActivity starts with a null page URL.
			if(buffer.toString().contains("orderNo") && buffer.toString().contains("studentOrderId") && buffer.toString().contains("studentId")) {
				Uri uri = Uri.parse(buffer.toString());
				String str = uri.getQuery();
				String pageUrl = WeexPagePaths.getInstance().getOrderDetailPath() + str;
				WeexActivity.start(context, pageUrl);
			}else {
				WeexActivity.start(context, null);
			}
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// super applies the paint's link colour and underline, and both are then overridden
			// below.
			super.updateDrawState(ds);
			try {
				// Color.parseColor throws for a null or unknown colour string, and the catch then
				// uses a fixed default colour.
				ds.setColor(Color.parseColor(color));  //设置字体颜色
			}catch (Exception e){
				e.printStackTrace();
				int defaultColor = Color.argb(255, 38, 172, 233);
				ds.setColor(defaultColor);
			}

			ds.setUnderlineText(underlined); //设置下划线
			if (fontSize > 0) {  //字体大小暂不处理
			}
		}
		
	}
	
}
