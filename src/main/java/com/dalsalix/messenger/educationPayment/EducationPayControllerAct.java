/*
 * Lists education-fee orders filtered by pay status and optionally by one child, and guides a
 * chosen order into payment. Lists load on the shared thread pool through OrderApi and return as
 * bus events to showPayList, tagged with request code 22, while pageIndex, payStatus and
 * studentFilter are shared state that reloads reset or read. A pay request reaches
 * getItemOrderStatus, which stores the order and queries its status with code 4. getOrderStatus
 * then opens OrderPayAct, shows a message, or shows an unlock dialog whose unlock request (code
 * 203) ends in unLockOrder and payment.
 */
package com.dalsalix.messenger.educationPayment;

import android.app.Dialog;
import unnamed.ClientSession;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.messenger.IMEMainWindowControllerFlavor;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.widget.xlistView.XListView;

import java.util.ArrayList;
import java.util.List;

import unnamed.ApiUrls;
import unnamed.AppComponents;
import unnamed.ViewUtils;
import unnamed.LockDialog;
import unnamed.OrderApi;
import unnamed.OrderListAdapter;
import unnamed.PaymentEvents;
import unnamed.PaymentOrder;
import unnamed.StudentInfo;
import unnamed.StudentListLoader;
import unnamed.Subscribe;

public class EducationPayControllerAct extends BaseAct {
    LockDialog unlockDialog;
    Dialog childListDialog;
    /**
     * Details of the order last requested for payment, set by getItemOrderStatus and read by
     * startOrderPay and the unlock request.
     */
    String studentId, studentOrderId, orderNo, tradeAmount, tradeDetail;
    /**
     * 0 means all, 1 unpaid, 2 paid and 3 refunds; 3 also selects the refund endpoint and changes
     * the title and the back behaviour.
     */
    public int payStatus;
    /**
     * pageIndex is the next page to request: it is reset to 1 for a fresh list and advanced by
     * showPayList after each non-empty page.
     */
    int payGateType, pageIndex = 1;
    ImageView emptyView;
    RadioGroup payStatusGroup;
    TextView titleText;
    Button titleBackButton;
    View unpaidIndicator;
    View paidIndicator;
    View refundIndicator;
    /**
     * "all" means no single child is chosen; otherwise the field holds the chosen student's sid.
     */
    String studentFilter = "all";
    ArrayList<PaymentOrder> orders = new ArrayList<>();
    XListView payListView;
    ArrayList<StudentInfo> children = new ArrayList<>();
    OrderListAdapter orderAdapter;
    /**
     * Created on the main thread, so the messages StudentListLoader sends are handled on the UI
     * thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Result of StudentListLoader; a null list leaves the current children and shows
                // no dialog. A failure (201) only ends the load-more.
                case 200: /* getStudentList */
                    List<StudentInfo> studentList = (List<StudentInfo>) msg.obj;
                    if (studentList != null) {
                        children = (ArrayList<StudentInfo>) studentList;
                        showChildList();
                    }
                    break;
                case 201:
                    payListView.stopLoadMore();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the starting intent gives no status.
        payStatus = getIntent().getIntExtra("mPayStatus", 0);
        setContentView(R.layout.act_edupay_controller);
        emptyView = (ImageView) findViewById(R.id.orderNoRecord);
        unpaidIndicator = findViewById(R.id.indicatorUnpaid);
        paidIndicator = findViewById(R.id.indicatorPaid);
        refundIndicator = findViewById(R.id.indicatorRefund);
        titleText = (TextView) findViewById(R.id.titleTv);
        titleBackButton = (Button) findViewById(R.id.titleBackBtn);
        //历史记录过来的，hide掉更多选项，修改title
        if (payStatus == 3) {
            findViewById(R.id.titleMore).setVisibility(View.GONE);
            titleText.setText("退费查询");
        } else {
            titleText.setText("教育收费");
            findViewById(R.id.titleMore).setVisibility(View.VISIBLE);
        }

        titleBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        payStatusGroup = (RadioGroup) findViewById(R.id.payStatusGroup);
        payListView = (XListView) findViewById(R.id.payList);

        // Each tab sets payStatus, shows only its own indicator and reloads from page 1.
        payStatusGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.payUnpaid:
                                payStatus = 1;
                                unpaidIndicator.setVisibility(View.VISIBLE);
                                paidIndicator.setVisibility(View.INVISIBLE);
                                refundIndicator.setVisibility(View.INVISIBLE);
                                break;
                            case R.id.payPaid:
                                payStatus = 2;
                                unpaidIndicator.setVisibility(View.INVISIBLE);
                                paidIndicator.setVisibility(View.VISIBLE);
                                refundIndicator.setVisibility(View.INVISIBLE);
                                break;
                            case R.id.payRefund:
                                payStatus = 3;
                                unpaidIndicator.setVisibility(View.INVISIBLE);
                                paidIndicator.setVisibility(View.INVISIBLE);
                                refundIndicator.setVisibility(View.VISIBLE);
                                break;
                        }
                        pageIndex = 1;
                        loadPayList(pageIndex, payStatus);
                    }
                });

        payListView.setPullLoadEnable(true);
        payListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts from page 1 with the current status and filter.
                pageIndex = 1;
                loadPayList(pageIndex, payStatus);
            }

            @Override
            public void onLoadMore() {
                // With no child chosen, reaching the bottom loads the student list and opens the
                // picker instead of a next page; with a child chosen, it requests page pageIndex.
                if (studentFilter.equals("all")) {
                    ApplicationC.threadPool.execute(new StudentListLoader(handler));
                } else {
                    loadPayList(pageIndex, payStatus);
                }
            }
        });
        // The adapter starts on the same list object as orders, and showPayList passes each new
        // list through setOrders whenever orders is replaced.
        orderAdapter = new OrderListAdapter(this, orders);
        payListView.setAdapter(orderAdapter);
    }

    /**
     *  显示可以选择的学生列表
     */
    private void showChildList() {
        // Ends the load-more that triggered the student list, even when no dialog follows because
        // the list is empty.
        payListView.stopLoadMore();
        if (children.size() > 0) {
            childListDialog = new Dialog(this, R.style.DownToUpSlideDialog);
            childListDialog.setContentView(R.layout.dialog_childlist_edupay);
            // The picker can be dismissed by tapping outside it or by pressing back.
            childListDialog.setCanceledOnTouchOutside(true);
            childListDialog.setCancelable(true);
            LinearLayout parent = (LinearLayout) childListDialog
                    .findViewById(R.id.childrenListLinear);
            // Builds one tappable row per child, labelled with the student's name, each 56dp tall.
            for (StudentInfo student : children) {
                TextView itemText = new TextView(this);
                itemText.setText(student.getStudentName() + "的订单");
                itemText.setEnabled(true);
                itemText.setClickable(true);
                itemText.setTextSize(20);
                itemText.setGravity(Gravity.CENTER_VERTICAL);
                itemText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Choosing a child filters by its sid, retitles the screen and reloads
                        // from page 1.
                        studentFilter = student.getSid();
                        titleText.setText(student.getStudentName() + "的订单");
                        pageIndex = 1;
                        loadPayList(pageIndex, payStatus);
                        childListDialog.cancel();
                    }
                });
                parent.addView(itemText, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.dp2px(this, 56)));
            }
            Window window = childListDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            childListDialog.show();
        }
    }

    private void backToMain() {
        // Opens the main window and finishes this activity, so back from the main window does not
        // return here.
        startActivity(new Intent(this, IMEMainWindowControllerFlavor.class));
        finish();
    }

    /**
     * 获取缴费订单列表
     */
    void loadPayList(final int pageIndex, final int payStatus) {
        Log.e("getPayList", "getPayList");
        ApplicationC.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                OrderApi orderApi = new OrderApi();
                // The endpoint follows the activity's payStatus field: 3 picks the refund list,
                // and any other value picks the all-orders list.
                String url = ApiUrls.orderApiUrl + "/studentOrder/getAllStudentOrders?";
                switch (EducationPayControllerAct.this.payStatus) {
                    case 3:
                        url = ApiUrls.orderApiUrl + "/studentOrder/getRefundList?";
                        break;
                }
                // Request code 22 marks the reply so that showPayList accepts it; studentFilter is
                // read when the task runs, not when it was queued.
                orderApi.fetchOrderList(url, ClientSession.rootNode.currentUser.getStoredXsid(), pageIndex, payStatus,
                        studentFilter, 22);
            }
        });
    }

    @Subscribe
    public void showPayList(PaymentEvents.OrderListEvent orderListEvent) {
        // Only a non-empty list tagged 22 counts as a page; any other event, including a reply to
        // another request, falls to the else branch.
        if (orderListEvent != null && orderListEvent.orders != null
                && orderListEvent.orders.size() > 0
                && orderListEvent.requestCode == 22) {
            // Page 1 replaces the list and scrolls to the top, while later pages append. Example:
            // onStart loads page 1, and when it arrives pageIndex becomes 2; the next load-more
            // for a chosen child requests page 2, and on arrival pageIndex becomes 3.
            if (pageIndex == 1) {
                orders = orderListEvent.orders;
                payListView.stopRefresh(true);
                orderAdapter.setOrders(orders);
                orderAdapter.notifyDataSetChanged();
                payListView.setSelection(0);
            } else {
                orders.addAll(orderListEvent.orders);
                payListView.stopLoadMore();
                orderAdapter.setOrders(orders);
                orderAdapter.notifyDataSetChanged();
            }
            // Advanced only after a non-empty page, so an empty reply leaves the next request at
            // the same page.
            pageIndex++;
            emptyView.setVisibility(View.GONE);
        } else {
            // An empty reply clears the list and shows the empty image only for page 1; for a
            // later page, the loaded orders stay and only the toast and the spinners end.
            if (pageIndex == 1) {
                orders.clear();
                orderAdapter.setOrders(orders);
                orderAdapter.notifyDataSetChanged();
                emptyView.setVisibility(View.VISIBLE);
            }
            Toast.makeText(this, "没有查询到记录", Toast.LENGTH_SHORT).show();
            payListView.stopRefresh(true);
            payListView.stopLoadMore();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads page 1 every time the activity becomes visible, including on return from
        // OrderPayAct.
        pageIndex = 1;
        loadPayList(pageIndex, payStatus);
    }

    @Override
    public void onBackPressed() {
        if (payStatus == 3) {
            //退费查询直接关闭
            finish();
        } else {
            if (studentFilter.equals("all")) {
                //全部查询 返回键回到app首页
                titleText.setText("教育收费");
                backToMain();
            } else {
                //修改title 重新查询全部学生
                studentFilter = "all";
                pageIndex = 1;
                titleText.setText("教育收费");
                loadPayList(pageIndex, payStatus);
            }
        }
    }

    /**
     * 支付状态筛选弹窗
     */
    public void titleMoreOperation(View view) {
        // The dialog sits at the top right; each option closes it, sets payStatus (0 all, 1
        // unpaid, 2 paid) and reloads from page 1.
        final Dialog dialog = new Dialog(this, R.style.bindDialog);
        dialog.setContentView(R.layout.dialog_paystatus_group);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.TOP | Gravity.RIGHT);
        window.setAttributes(lp);
        dialog.findViewById(R.id.payStatusDialogAll).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        pageIndex = 1;
                        payStatus = 0;
                        loadPayList(pageIndex, payStatus);
                    }
                });
        dialog.findViewById(R.id.payStatusDialogUnpaid).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        pageIndex = 1;
                        payStatus = 1;
                        loadPayList(pageIndex, payStatus);
                    }
                });
        dialog.findViewById(R.id.payStatusDialogDone).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        pageIndex = 1;
                        payStatus = 2;
                        loadPayList(pageIndex, payStatus);
                    }
                });
        dialog.show();
    }

    /**
     * 收到订单状态: 状态正常时进入支付页，订单被锁定时弹出解锁dialog
     */
    @Subscribe
    public void getOrderStatus(PaymentEvents.OrderStatusEvent orderStatusEvent) {
        // Only replies tagged 4, the code that getItemOrderStatus sends, are handled; codes not
        // listed below do nothing.
        if (orderStatusEvent.orderStatus != null && orderStatusEvent.requestCode == 4) {
            switch (orderStatusEvent.orderStatus.count) {  // 得到STATUS
                // Codes 0, 100 and 102 go straight to payment.
                case 0:
                case 100:
                case 102:
                    startOrderPay();
                    break;
                case 20:
                    Toast.makeText(this, "此订单超过一学期未支付，已被关闭，无法继续支付。"
                            + "请向班主任核实是否需要继续缴费", Toast.LENGTH_SHORT).show();
                    break;
                case 30:
                case 50:
                    Toast.makeText(this, "此订单已被删除或出现错误。请向班主任核实是否需要继续缴费", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 150: //  订单被锁定
                    // When the status's name equals the current user's jid, payment starts
                    // directly. Otherwise an unlock dialog opens, built with a time 10 seconds
                    // ahead, and its unlock action runs UnlockCallback.
                    if (!ClientSession.rootNode.currentUser.userBuilder.getJid().equals(orderStatusEvent.orderStatus.name)) {
                        unlockDialog = new LockDialog(this, R.style.bindDialog,
                                System.currentTimeMillis() + 10000);
                        unlockDialog.setListener(new UnlockCallback());
                        unlockDialog.show();
                    } else {
                        startOrderPay();
                    }
                    break;
                case 155:
                    // Code 155 shows a notice dialog that offers no way to continue to payment.
                    showLockedDialog();
                    break;
                case 200:
                    Toast.makeText(this, "此订单已被支付成功，请勿重复支付", Toast.LENGTH_SHORT)
                            .show();
                    break;
            }
        }
    }

    /**
     * 进入支付页...
     */
    void startOrderPay() {
        // Each string field is joined to "", so a null field is sent as the text "null"; tradeId
        // repeats orderNo.
        startActivity(new Intent(this, OrderPayAct.class)
                .putExtra("studentId", "" + studentId)
                .putExtra("studentOrderId", "" + studentOrderId)
                .putExtra("orderNo", "" + orderNo)
                .putExtra("tradeAmount", "" + tradeAmount)
                .putExtra("tradeId", "" + orderNo)
                .putExtra("tradeDetail", "" + tradeDetail)
                .putExtra("payGateType", payGateType));
    }

    /**
     * Notice-only dialog whose button just cancels it.
     */
    void showLockedDialog() {
        final Dialog dialog = new Dialog(this, R.style.bindDialog);
        dialog.setContentView(R.layout.dialog_locked_order);
        TextView title = (TextView) dialog.findViewById(R.id.orderLockedText);
        title.setText("正在被老师批量代缴");
        dialog.findViewById(R.id.orderLocked).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
        dialog.show();
    }
    /**
     * Sends the unlock request for the stored order off the main thread; code 203 lets unLockOrder
     * recognise the reply.
     */
    public class UnlockCallback implements LockDialog.UnlockListener {
        @Override
        public void onUnlock() {
            ApplicationC.threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    OrderApi orderApi = new OrderApi();
                    orderApi.unlockOrder(203,
                            ClientSession.rootNode.currentUser.getStoredXsid(),
                            studentId, studentOrderId, orderNo
                    );
                }
            });
        }
    }
    /**
     * 收到支付请求后查询订单状态
     */
    @Subscribe
    public void getItemOrderStatus(PaymentEvents.PayRequestEvent requestEvent) {
        if (requestEvent != null) {
            // The fields are overwritten before the check below, so a rejected request still
            // replaces the stored order details.
            studentId = requestEvent.studentId;
            studentOrderId = requestEvent.studentOrderId;
            orderNo = requestEvent.orderNo;
            tradeDetail = requestEvent.feeName;
            tradeAmount = requestEvent.amount;
            payGateType = requestEvent.payGateType;

            // Missing ids end the request silently, with no toast and no status query.
            if (TextUtils.isEmpty(studentId)
                    || TextUtils.isEmpty(studentOrderId)
                    || TextUtils.isEmpty(orderNo)) {
                return;
            }
            Toast.makeText(this, "正在进入缴费页", Toast.LENGTH_SHORT)
                    .show();
            ApplicationC.threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    OrderApi orderApi = new OrderApi();
                    orderApi.fetchOrderStatus(ClientSession.rootNode.currentUser.getStoredXsid(),
                            4, studentId, studentOrderId, orderNo
                    );

                }
            });
        }
    }
    @Subscribe
    public void unLockOrder(PaymentEvents.UnlockOrderEvent event) {
        // A null event, a failed unlock or a finishing activity only shows the failure toast; a
        // successful unlock with another request code does nothing.
        if (event == null || !event.unlocked || isFinishing()) {
            Toast.makeText(this, "解锁失败", Toast.LENGTH_SHORT).show();
            return;
        }

        if (event.requestCode == 203) {
            Toast.makeText(this, "解锁成功，可继续进行支付！", Toast.LENGTH_SHORT).show();
            // The unlock dialog is cancelled before payment starts with the stored order.
            if (unlockDialog != null) unlockDialog.cancel();
            startOrderPay();
        }
    }
}
