/*
 * Renders PaymentOrder rows for a BaseAdapter. It chooses amount text, time text and pay-button
 * visibility from each order's flag, canPay, overdue, amount and its schoolName end-date text.
 * Rows reuse views through an OrderViewHolder stored in the view tag. Tapping a row opens
 * RefundOrderAct for flag -2 and OrderProfileAct otherwise, while the pay button posts a
 * PayRequestEvent to EventBus.getSessionHandle(). Today's date is captured once in the constructor
 * and used for every deadline test.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.educationPayment.OrderProfileAct;
import com.dalsalix.messenger.educationPayment.RefundOrderAct;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class OrderListAdapter extends BaseAdapter {

    private Context context;
    /**
     * The empty initial list is replaced by the constructor argument. That argument must not be
     * null, since getCount calls size on it.
     */
    ArrayList<PaymentOrder> orders = new ArrayList();
    private int currentYear;
    private int currentMonth;
    private int currentDay;

    /**
     * The raw ArrayList is not checked, so every element must be a PaymentOrder or getView fails
     * when it reads one.
     */
    public OrderListAdapter(Context context, ArrayList orders) {
        this.context = context;
        this.orders = orders;
        Calendar c = Calendar.getInstance();
        currentYear = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to match the month part of the end-date
        // text.
        currentMonth = c.get(Calendar.MONTH) + 1;
        currentDay = c.get(Calendar.DAY_OF_MONTH);
    }
    /**
     * Does not call notifyDataSetChanged, so the caller must trigger the redraw.
     */
    public void setOrders(ArrayList<PaymentOrder> orders) {
        this.orders = orders;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderViewHolder holder = null;
        if (convertView == null) {
            holder = new OrderViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_edupay_list, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.payOrderItemTitle);
            holder.amountView = (TextView) convertView.findViewById(R.id.payOrderItemAmount);
            holder.studentNameView = (TextView) convertView.findViewById(R.id.payOrderItemStuName);
            holder.endTimeView = (TextView) convertView.findViewById(R.id.payOrderItemEndTime);
            holder.timeView = (TextView) convertView.findViewById(R.id.payOrderItemTime);
            holder.payButton = (Button) convertView.findViewById(R.id.payOrderItem2Pay);
            holder.payLayout = (LinearLayout) convertView.findViewById(R.id.payOrderItem2PayLinear);
            holder.bottomLayout = (RelativeLayout) convertView.findViewById(R.id.payOrderItemBottom);
            // The holder kept in the tag lets recycled rows skip findViewById.
            convertView.setTag(holder);
        }else {
            holder = (OrderViewHolder) convertView.getTag();
        }
        final PaymentOrder order = orders.get(position);

        holder.titleView.setText(order.title+"");
        // For a payable order, overdue or a zero amount hides the bottom bar and shows a note
        // instead of the price. Otherwise the price is "¥" plus the double's text, so 120.5 shows
        // as ¥120.5.
        if (order.canPay) {
            if (order.overdue) {
                    holder.amountView.setText("家长可自行选择缴费项");
                holder.bottomLayout.setVisibility(View.GONE);
            } else if (order.amount == 0.00){
                    holder.amountView.setText("不参与此次缴费");
                holder.bottomLayout.setVisibility(View.GONE);
            } else {
                holder.amountView.setText("¥"+order.amount);
                holder.bottomLayout.setVisibility(View.VISIBLE);
            }
        }else {
            holder.amountView.setText("¥"+order.amount);
            holder.bottomLayout.setVisibility(View.VISIBLE);
        }

        holder.studentNameView.setText(order.payerName + "");
        // For flag -2 the time line shows deadline, filled by fetchOrderList from payTime,
        // formatted as local date and time. Other flags show schoolName, which holds the endTime
        // text.
        if (order.flag == -2) {//已退款
            if (order.deadline != 0)
                holder.timeView.setText("" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(order.deadline)));
        } else {
            if (!TextUtils.isEmpty(order.schoolName))
                holder.timeView.setText("截止时间：" + order.schoolName);

        }
        if (order.flag == 2) {//已支付
            holder.endTimeView.setText("缴费已完成");
            holder.payButton.setVisibility(View.GONE);
        } else {
            if (order.flag == -2){
                holder.endTimeView.setText("退费已完成");
                holder.payButton.setVisibility(View.GONE);
            } else {
                // Suppose today is year Y, month 6, day 10. Then Y-07-01 passes the month test,
                // Y-06-10 passes the day test and Y-06-09 fails, which hides the pay button. Each
                // part must be plain digits, or parseInt throws.
                if (order.schoolName != null) {
                    String[] endTimeArray = order.schoolName.split("-");
                    // the deadline is still open when it is a full date not before today
                    if (endTimeArray.length==3
                            && (Integer.parseInt(endTimeArray[0]) > currentYear
                            || (Integer.parseInt(endTimeArray[0]) >= currentYear && Integer.parseInt(endTimeArray[1]) > currentMonth)
                            || (Integer.parseInt(endTimeArray[0]) >= currentYear && Integer.parseInt(endTimeArray[1]) >= currentMonth && Integer.parseInt(endTimeArray[2]) >= currentDay))) {

                        holder.endTimeView.setText("");
                        holder.payButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.endTimeView.setText("已超过截止时间请联系班主任");
                        holder.payButton.setVisibility(View.GONE);
                    }
                }
            }
        }
        // Listeners are reassigned on every bind so that a recycled row acts on its current order.
        holder.payLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (order.flag == -2){//已退费
                    // The whole order travels as an extra, which requires PaymentOrder to be
                    // Serializable or Parcelable.
                    context.startActivity(new Intent(context, RefundOrderAct.class)
                            .putExtra("orderBean",order));

                } else {
                    String[] endTimeArray = order.schoolName == null ? new String[0] : order.schoolName.split("-");
                    if (order.flag != 1 && order.flag != 4
                            || endTimeArray.length != 3
                            || Integer.parseInt(endTimeArray[0]) > currentYear
                            || Integer.parseInt(endTimeArray[0]) >= currentYear && Integer.parseInt(endTimeArray[1]) > currentMonth
                            || Integer.parseInt(endTimeArray[0]) < currentYear
                            || Integer.parseInt(endTimeArray[1]) < currentMonth
                            || Integer.parseInt(endTimeArray[2]) >= currentDay
                            ) {

                    }
                    // Every other flag opens OrderProfileAct with the identifiers as text.
                    // payGateType carries selectedIndex, which is -1 when the server sent none.
                    context.startActivity(new Intent(context,OrderProfileAct.class)
                            .putExtra("tradeId",order.orderId + "")
                            .putExtra("studentId",order.studentId + "")
                            .putExtra("studentOrderId",order.studentOrderId +"")
                            .putExtra("orderNo",order.orderNo+"")
                            .putExtra("payGateType",order.selectedIndex)
                    );
                }
            }});
        holder.payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // studentOrderId is passed as is, while studentId, orderNo, title and amount are
                // turned into text; amount uses the double's default formatting.
                EventBus.getSessionHandle().post(new PaymentEvents.PayRequestEvent(order.studentId+"",
                        order.studentOrderId,
                        order.orderNo+"",
                        order.title+"",
                        order.amount+"",
                        order.selectedIndex));
            }
        });

        return convertView;
    }

    /**
     * Caches a row's child views so each inflated row looks them up only once.
     */
    class OrderViewHolder {
        TextView titleView;
        TextView amountView;
        TextView studentNameView;
        TextView endTimeView;
        TextView timeView;
        Button payButton;
        LinearLayout payLayout;
        RelativeLayout bottomLayout;
    }
}
