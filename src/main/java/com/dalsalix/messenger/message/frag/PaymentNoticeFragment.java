/*
 * Renders payment-notice chat messages. createView inflates a left or right layout, and bindView
 * fills the title, time and bottom title from the message's payment body. bindView also turns the
 * JSON payload's items array into one row per item. onClick on the bottom title rereads that
 * payload from the message stored as a tag on the detail view and opens an order detail page, so
 * the click path depends on bindView having run first. Items whose title equals the link key are
 * never shown as rows and serve only as the click target.
 */
package com.dalsalix.messenger.message.frag;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.message.MessageListFragment;
import com.dalsalix.messenger.message.MessageRenderer;
import com.taobao.weex.bug.WeexActivity;
import com.taobao.weex.bug.WeexPagePaths;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ChatMessage;
import unnamed.ResourceIds.IdRes;
import unnamed.ResourceIds.LayoutRes;

public class PaymentNoticeFragment extends MessageFragment implements MessageRenderer
{
    /**
     * Keys into the payload JSON; an item whose title equals linkKey's value is treated as the
     * detail link instead of a display row.
     */
    private String itemsKey = "items";
    private String titleKey = "title";
    private String contentKey = "content";
    private String linkKey = "link";

    @Override
    public String getType()
    {
        return "text/payment";
    }

    @Override
    public View createView(ChatMessage chatMessage, int type)
    {
        View view = null;
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        // Type 1 picks the left layout and type 2 the right; any other value leaves view null and
        // returns it.
        if (type == 1)
        {
            view = layoutInflater.inflate(LayoutRes.chat_message_payment_left, null);
        }
        else if (type == 2)
        {
            view = layoutInflater.inflate(LayoutRes.chat_message_payment_right, null);
        }

        return view;
    }

    @Override
    public void bindView(View view, ChatMessage msg, int type)
    {
        // Sender details are bound by the parent before the payment fields.
        super.bindPeerInfo(view, msg, type);

        TextView tvPaymentTitle = (TextView) view.findViewById(IdRes.tv_payment_title);
        TextView tvNoticeTime = (TextView) view.findViewById(IdRes.tv_notice_time);
        TextView tvPaymentDetail = (TextView) view.findViewById(IdRes.tv_payment_detail);
        LinearLayout linearContent = (LinearLayout) view.findViewById(IdRes.linear_paycontent);
        try
        {
            PIMEMessage.BodyPaymentNotice paymentNoticeBody = msg.getPaymentNoticeBody();
            String payload = paymentNoticeBody.getPayload();
            String title = paymentNoticeBody.getTitle();
            String time = paymentNoticeBody.getTime();
            tvPaymentTitle.setText(title);
            tvNoticeTime.setText(time);
            tvPaymentDetail.setText(paymentNoticeBody.getBottomTitle());
            // Clears rows from an earlier bind, so reusing this view does not stack items from
            // another message.
            linearContent.removeAllViews();
            //解析payload
            JSONObject jsonObject = new JSONObject(payload);
            // Example: items [{title Amount, content 10}, {title link, content a URL}] yields one
            // row Amount / 10, and the link item is skipped below. optJSONArray returns null when
            // the key is missing or does not hold an array.
            JSONArray array = jsonObject.optJSONArray(itemsKey);
            if (array != null)
            {
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject paymentJSON = array.optJSONObject(i);
                    String projectTitle = paymentJSON.optString(titleKey);
                    String projectContent = paymentJSON.optString(contentKey);
                    // Empty titles and the link item produce no row.
                    if (!TextUtils.isEmpty(projectTitle) && !projectTitle.equals(linkKey))
                    {
                        View layout = LayoutInflater.from(getActivity()).inflate(LayoutRes.chat_item_payment, null, false);
                        TextView tv_paymentProject = (TextView) layout.findViewById(IdRes.tv_paymentProject);
                        TextView tv_paymentProjectContent = (TextView) layout.findViewById(IdRes.tv_paymentProject_Content);
                        tv_paymentProject.setText(projectTitle);
                        tv_paymentProjectContent.setText(projectContent);
                        linearContent.addView(layout);
                    }
                }
            }
            else
            {
                linearContent.setVisibility(View.GONE);
            }
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
        // The message is stored on the detail view so onClick can reread its payload.
        tvPaymentDetail.setTag(IdRes.packet, msg);
        tvPaymentDetail.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        if (v.getId() == IdRes.tv_payment_detail)
        {
            // Clicks are handled only while the list slot holds a MessageListFragment.
            if (getFragmentManager().findFragmentById(IdRes.list) instanceof MessageListFragment)
            {
                ChatMessage chatMessage = (ChatMessage) v.getTag(IdRes.packet);
                try
                {
                    PIMEMessage.BodyPaymentNotice paymentNoticeBody = chatMessage.getPaymentNoticeBody();
                    String payload = paymentNoticeBody.getPayload();
                    JSONObject jsonObject = new JSONObject(payload);
                    JSONArray array = jsonObject.optJSONArray(itemsKey);
                    String detailContent = null;
                    if (array != null)
                    {
                        // Scans from the end, so the last item titled link wins when several
                        // exist.
                        for (int i = array.length() - 1; i >= 0; i--)
                        {
                            JSONObject paymentJSON = array.optJSONObject(i);
                            String projectTitle = paymentJSON.optString(titleKey);
                            if (!TextUtils.isEmpty(projectTitle) && projectTitle.equals(linkKey))
                            {
                                detailContent = paymentJSON.optString(contentKey);
                                break;
                            }
                        }

                    }
                    if (!TextUtils.isEmpty(detailContent))
                    {
                        StringBuffer url = new StringBuffer();
                        url.append(detailContent);
                        if(!detailContent.contains("?")) {
                        	url.append("?");
                        }
                        url.append("&titlebarVisible=1");
                        // The page path is joined with the raw query of the link content. For
                        // example, content ending in ?id=7 gives the order detail path followed by
                        // id=7.
                        Uri uri = Uri.parse(detailContent);
						String query = uri.getQuery();
                        String orderDetailPath = WeexPagePaths.getInstance().getOrderDetailPath();
                        WeexActivity.start(getActivity(), orderDetailPath + query);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
