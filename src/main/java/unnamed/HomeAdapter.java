/*
 * Shows a mixed home feed in a RecyclerView from a list of HomeItem. Each item's type field picks
 * the layout and holder made in onCreateViewHolder and the branch that fills it in
 * onBindViewHolder. Types 8 and 9 show payment orders, with type 9 also showing an amount. Types 1
 * to 5 show news entries with larger and larger picture grids, type 6 is a header with an
 * EnvelopeView and type 7 is a loading footer. Taps go through openOrderDetail, openPayCenter and
 * bindNewsItem, which start native screens or Weex pages depending on educationMode, or a web view
 * for news.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.base.view.LoadingView;
import com.dalsalix.messenger.educationPayment.EducationPayControllerAct;
import com.dalsalix.messenger.educationPayment.OrderProfileAct;
import com.dalsalix.messenger.home.view.envelopeView.EnvelopeView;
import com.dalsalix.messenger.utils.DateTimeUtilC;
import com.dalsalix.messenger.web.WebViewActivity;
import com.taobao.weex.bug.WeexActivity;
import com.taobao.weex.bug.WeexPagePaths;

import java.util.ArrayList;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The list is indexed directly by adapter position. The constructor and setItems keep the
     * caller's own list, so later changes by the caller show up here.
     */
    ArrayList<HomeItem> items = new ArrayList<>();
    /**
     * Sets a placeholder for loading and for failure, and a 120 by 120 size. It is used for every
     * news icon and grid picture but not for the single picture of type 2.
     */
    DisplayOptions imageOptions;
    private HeaderHolder headerHolder;
    /**
     * Outside code sets this to ask for one refreshLetters call on the next header bind. The bind
     * clears it before refreshing, so the refresh runs once.
     */
    public boolean headerPayPending = false;
    /**
     * When false, order-detail and pay-center taps open Weex pages; when true, they open the
     * native order profile and pay controller activities.
     */
    Boolean educationMode = false;

    /**
     * Takes a raw list, so nothing checks element types here. An element that is not a HomeItem
     * fails with ClassCastException when getItemViewType reads it.
     */
    public HomeAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        imageOptions = new DisplayOptions.Builder()
                .showImageOnLoading(R.drawable.ic_contact_used)
                .showImageOnFail(R.drawable.ic_contact_used)
                .showImageOnLoading(R.drawable.ic_contact_used)
                .size(120, 120).build();

    }

    /**
     * Only swaps the reference; the RecyclerView redraws after the caller sends a notify call.
     */
    public void setItems(ArrayList<HomeItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public int getItemViewType(int position) {
        // The item's type is used as the view type itself, so it must be 1 to 9. Those are the
        // only values onCreateViewHolder builds a holder for; any other value leaves the holder
        // null.
        return items.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == 8) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_home_order_list, null);
            holder = new OrderHolder(itemView);
        } else if (viewType == 1) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_home_news_list_0, null);
            holder = new TextHolder(itemView);
        } else if (viewType == 2) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_home_news_list_1, null);
            holder = new ImageHolder(itemView);
        } else if (viewType == 3) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_home_news_list_3, null);
            holder = new SingleImageHolder(itemView);
        } else if (viewType == 4) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_home_news_list_6, null);
            holder = new DoubleImageHolder(itemView);
        } else if (viewType == 5) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_home_news_list_9, null);
            holder = new TripleImageHolder(itemView);
        } else if (viewType == 6) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.header_home, null);
            holder = new HeaderHolder(itemView);
        } else if (viewType == 7) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.footer_home, null);
            holder = new FooterHolder(itemView);
        } else if (viewType == 9) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_home_order_paid_list, null);
            holder = new PaidOrderHolder(itemView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holderX, int position) {
        // A blank title falls back to a fixed text. The time shows only when dateText is
        // non-empty, but the shown text is formatted from timestamp, so both must be set for a
        // real time to appear.
        if (getItemViewType(position) == 8) {
            final PaymentOrder order = items.get(position).order;
            final OrderHolder holder = (OrderHolder) holderX;
            holder.nameView.setText(TextUtils.isEmpty(order.title) ? "\u65b0\u7684\u7f34\u8d39\u9879\u76ee" : order.title);
            holder.timeView.setText(TextUtils.isEmpty(order.dateText) ? "" : DateTimeUtilC.formatTimeStamp2DateAndTime(context, order.timestamp));
            holder.childNameView.setText(TextUtils.isEmpty(order.childName) ? "" : order.childName);
            // The listener is replaced on every bind and captures this position's order, so a
            // recycled holder opens the order it currently shows.
            holder.detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOrderDetail(context, order);
                }
            });
        } else if (getItemViewType(position) == 9) {
            final PaymentOrder order = items.get(position).order;
            PaidOrderHolder holder = (PaidOrderHolder) holderX;
            holder.nameView.setText(TextUtils.isEmpty(order.title) ? "\u65b0\u7684\u7f34\u8d39\u9879\u76ee" : order.title);
            // The child-name line always shows its fixed label, followed by an empty name when
            // childName is blank.
            holder.childNameView.setText("\u59d3\u540d\uff1a" + (TextUtils.isEmpty(order.childName) ? "" : order.childName));
            holder.timeView.setText(TextUtils.isEmpty(order.dateText) ? "" : DateTimeUtilC.formatTimeStamp2DateAndTime(context, order.timestamp));
            // Amounts of -1 and -2 select fixed texts. Any other value is appended as a double, so
            // an amount of 150 shows the label followed by 150.0.
            if (order.amount == -1)
                holder.amountView.setText("\u91d1\u989d\uff1a0");
            else if(order.amount == -2)
                holder.amountView.setText("\u5bb6\u957f\u53ef\u81ea\u884c\u9009\u62e9\u7f34\u8d39\u9879");
            else
                holder.amountView.setText("\u91d1\u989d\uff1a" + order.amount);
            holder.detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOrderDetail(context, order);
                }
            });
        } else if (getItemViewType(position) == 1) {
            final NewsInfo news = items.get(position).news;
            final TextHolder holder = (TextHolder) holderX;
            ImageLoader.getInstance().displayImage((news.icon), holder.iconView, imageOptions);
            bindNewsItem(holder, news);

        } else if (getItemViewType(position) == 2) {
            NewsInfo news = items.get(position).news;
            ImageHolder holder = (ImageHolder) holderX;
            bindNewsItem(holder, news);
            ImageLoader.getInstance().displayImage((news.icon), holder.iconView, imageOptions);
            // The single picture is pics index 0, so a type 2 item needs at least one picture. It
            // loads without imageOptions, so no placeholder or size applies.
            ImageLoader.getInstance().displayImage((news.pics.get(0)), holder.image);

        } else if (getItemViewType(position) == 3) {
            NewsInfo news = items.get(position).news;
            SingleImageHolder holder = (SingleImageHolder) holderX;
            bindNewsItem(holder, news);
            ImageLoader.getInstance().displayImage((news.icon), holder.iconView, imageOptions);
            // Each child of the row is filled only while a picture exists for it. With two
            // pictures and three slots, the third slot is left untouched.
            for (int i = 0; i < holder.picRow0.getChildCount(); i++) {
                if (i < news.pics.size())
                    ImageLoader.getInstance().displayImage((news.pics.get(i)), (ImageView) holder.picRow0.getChildAt(i), imageOptions);
            }
        } else if (getItemViewType(position) == 4) {
            NewsInfo news = items.get(position).news;
            DoubleImageHolder holder = (DoubleImageHolder) holderX;
            bindNewsItem(holder, news);
            ImageLoader.getInstance().displayImage((news.icon), holder.iconView, imageOptions);
            // Slots 0 to 2 read pics without a size check, so type 4 needs at least three
            // pictures. Row two then takes indices from 3 up to 3 plus row one's child count, each
            // only if present. For example, five pictures with three-slot rows fill row one and
            // two slots of row two.
            for (int i = 0; i < 3; i++) {
                ImageLoader.getInstance().displayImage(news.pics.get(i), (ImageView) holder.picRow0.getChildAt(i), imageOptions);
            }
            for (int i = 3; i < 3 + holder.picRow0.getChildCount(); i++) {
                if (i < news.pics.size())
                    ImageLoader.getInstance().displayImage((news.pics.get(i)), (ImageView) holder.picRow1.getChildAt(i - 3), imageOptions);
            }
        } else if (getItemViewType(position) == 5) {
            NewsInfo news = items.get(position).news;
            TripleImageHolder holder = (TripleImageHolder) holderX;
            bindNewsItem(holder, news);
            ImageLoader.getInstance().displayImage((news.icon), holder.iconView, imageOptions);
            // Rows one and two read pics 0 to 5 unchecked, so type 5 needs at least six pictures.
            // Row three takes index 6 onward only while a picture exists and the index stays below
            // 9, so seven pictures put one image in row three.
            for (int i = 0; i < 3; i++) {
                ImageLoader.getInstance().displayImage((news.pics.get(i)), (ImageView) holder.picRow0.getChildAt(i), imageOptions);
            }
            for (int i = 3; i < 6; i++) {
                ImageLoader.getInstance().displayImage((news.pics.get(i)), (ImageView) holder.picRow1.getChildAt(i - 3), imageOptions);
            }
            for (int i = 6; i < 6 + holder.picRow0.getChildCount(); i++) {
                if (i < news.pics.size() && i < 9)
                    ImageLoader.getInstance().displayImage((news.pics.get(i)), (ImageView) holder.picRow2.getChildAt(i - 6), imageOptions);
            }
        } else if (getItemViewType(position) == 6) {
            // Keeps the header holder and passes the item's children to setData on every bind.
            // refreshLetters is called only when headerPayPending was set.
            headerHolder = (HeaderHolder) holderX;
            headerHolder.envelopeView.setData(items.get(position).children);
            if (headerPayPending) {
                headerPayPending = false;
                headerHolder.envelopeView.refreshLetters(items.get(position).children);
            }
            headerHolder.envelopeView.setPayClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes status 1 to openPayCenter, which forwards it only in education mode.
                    openPayCenter(context, 1);
                }
            });
        } else if (getItemViewType(position) == 7) {
            FooterHolder holder = (FooterHolder) holderX;
            holder.footerLoading.setCircleColor(context.getResources().getColor(R.color.loadingview_color));
            holder.footerLoading.startLoading();
        }
    }

    /**
     * In education mode, opens the native order profile; studentId and orderNo become strings by
     * concatenation and studentOrderId is passed as is. Otherwise, only the query part of
     * order.url is kept and appended to the Weex order-detail path, so a url whose query is id=5
     * opens that path followed by id=5.
     */
    private void openOrderDetail(Context mContext, PaymentOrder order) {
        if (educationMode){
            mContext.startActivity(new Intent(mContext, OrderProfileAct.class)
                    .putExtra("studentId", "" + order.studentId)
                    .putExtra("orderNo", "" + order.orderNo)
                    .putExtra("studentOrderId", order.studentOrderId));


        }else {
            String param = Uri.parse(order.url).getQuery();
            WeexPagePaths config = WeexPagePaths.getInstance();
            String url = config.getOrderDetailPath() + param;
            WeexActivity.start(mContext,url);
        }

    }

    /**
     * In education mode, starts the pay controller with statusUnpay as mPayStatus.
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity. Otherwise, a
     * Weex page starts with a null url.
     */
    private void openPayCenter(Context from, int statusUnpay) {
        if (educationMode){
            Intent mIntent = new Intent(from, EducationPayControllerAct.class);
            mIntent.putExtra("mPayStatus", statusUnpay);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            from.startActivity(mIntent);


        }else {
            WeexActivity.start(from, null);
        }
    }

    /**
     * Fills the views shared by every news type and binds the tap. Prefixing the title with an
     * empty string makes a null title show as the text null.
     */
    void bindNewsItem(NewsHolder holder, final NewsInfo news) {
        holder.timeView.setText(DateTimeUtilC.formatTimeStamp2DateAndTime(context, news.ts));
        holder.titleView.setText("" + news.title);
        holder.contentView.setText(news.desc);
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // News with an empty or null url ignores taps.
                if (!TextUtils.isEmpty(news.url)) {
                    Intent open = new Intent(context, WebViewActivity.class);
                    String urlStr = news.url;
                    // Adds titlebarVisible=1 unless the url already contains titlebarVisible
                    // anywhere. It uses ? when the url has no query and & otherwise, so /a becomes
                    // /a?titlebarVisible=1 and /a?b=2 becomes /a?b=2&titlebarVisible=1.
                    if (!urlStr.contains("titlebarVisible")) {
                        if (!urlStr.contains("?"))
                            urlStr += "?titlebarVisible=1";
                        else
                            urlStr += "&titlebarVisible=1";
                    }
                    open.putExtra("link_url", urlStr);
                    open.putExtra("title", "\u65b0\u95fb\u52a8\u6001");
                    context.startActivity(open);
                }
            }
        });
    }


    private class HeaderHolder extends RecyclerView.ViewHolder {
        EnvelopeView envelopeView;

        public HeaderHolder(View itemView) {
            super(itemView);
            envelopeView = itemView.findViewById(R.id.header_home_envelope);
        }
    }

    private class OrderHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView timeView;
        TextView childNameView;
        Button detailButton;

        public OrderHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.homeOrderItemName);
            childNameView = itemView.findViewById(R.id.homeOrderItemChildName);
            timeView = itemView.findViewById(R.id.homeOrderItemTime);
            detailButton = itemView.findViewById(R.id.homeOrderItem2Detail);
        }
    }

    /**
     * Uses the same view ids as OrderHolder plus the amount text, for type 9 rows.
     */
    private class PaidOrderHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView timeView;
        TextView childNameView;
        TextView amountView;
        Button detailButton;

        public PaidOrderHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.homeOrderItemName);
            childNameView = itemView.findViewById(R.id.homeOrderItemChildName);
            timeView = itemView.findViewById(R.id.homeOrderItemTime);
            detailButton = itemView.findViewById(R.id.homeOrderItem2Detail);
            amountView = itemView.findViewById(R.id.homeOrderItemAmount);
        }
    }

    private class FooterHolder extends RecyclerView.ViewHolder {
        LoadingView footerLoading;

        public FooterHolder(View itemView) {
            super(itemView);
            footerLoading = itemView.findViewById(R.id.footerStatus);
        }
    }

    /**
     * Base class for every news holder; bindNewsItem relies only on the views found here.
     */
    private class NewsHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView timeView;
        TextView contentView;
        LinearLayout opsLayout;
        ImageView iconView;
        LinearLayout itemLayout;

        public NewsHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.homeNewsItemName);
            timeView = itemView.findViewById(R.id.homeNewsItemTime);
            contentView = itemView.findViewById(R.id.homeNewsItemContent);
            opsLayout = itemView.findViewById(R.id.homeNewsItemOps);
            iconView = itemView.findViewById(R.id.homeNewsItemIcon);
            itemLayout = itemView.findViewById(R.id.homeNewsItemLinear);
        }
    }

    private class TextHolder extends NewsHolder {

        public TextHolder(View itemView) {
            super(itemView);
        }
    }

    private class ImageHolder extends NewsHolder {
        ImageView image;

        public ImageHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.HIpic);
        }
    }

    /**
     * Binding casts each child of these picture rows to ImageView, so the row layouts must hold
     * only image views; the same holds for the two- and three-row holders below.
     */
    private class SingleImageHolder extends NewsHolder {
        LinearLayout picRow0;

        public SingleImageHolder(View itemView) {
            super(itemView);
            picRow0 = itemView.findViewById(R.id.picLiear0);
        }
    }

    private class DoubleImageHolder extends NewsHolder {
        LinearLayout picRow0;
        LinearLayout picRow1;

        public DoubleImageHolder(View itemView) {
            super(itemView);
            picRow0 = itemView.findViewById(R.id.picLiear0);
            picRow1 = itemView.findViewById(R.id.picLiear1);
        }
    }

    private class TripleImageHolder extends NewsHolder {
        LinearLayout picRow0;
        LinearLayout picRow1;
        LinearLayout picRow2;

        public TripleImageHolder(View itemView) {
            super(itemView);
            picRow0 = itemView.findViewById(R.id.picLiear0);
            picRow1 = itemView.findViewById(R.id.picLiear1);
            picRow2 = itemView.findViewById(R.id.picLiear2);
        }
    }

}
