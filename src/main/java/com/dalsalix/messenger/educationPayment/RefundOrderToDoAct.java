/*
 * Shows the details of one refunded fee order, identified by studentId, studentOrderId and orderNo
 * from the intent. onCreate binds the views through initViews and sets the title and back button.
 * onStart then calls loadOrderDetail, which runs the fetch on ApplicationC's thread pool and
 * ignores the call's return. The data arrives instead as a PaymentEvents.OrderDetailEvent in
 * showOrderDetail, which fills the views and fixes the screen in its refunded state.
 */
package com.dalsalix.messenger.educationPayment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.messenger.ui.BaseAct;

import unnamed.ClientSession;
import unnamed.OrderApi;
import unnamed.OrderDetail;
import unnamed.PaymentEvents;
import unnamed.Subscribe;

public class RefundOrderToDoAct extends BaseAct {
    String studentId;
    String studentOrderId;
    String orderNo;
    String feeName;
    String classId;
    String amountText;
    LinearLayout detailLayout;


    TextView amountView;
    TextView statusView;
    TextView feeNameView;
    TextView createTimeView;
    TextView endTimeView;
    TextView stuNameView;
    TextView schoolNameView;
    TextView classNameView;
    TextView tradeIdView;
    TextView basisView;
    TextView orderNoView;

    TextView titleView;
    Button backButton;
    Button payBtn;
    Button postOrderBtn;
    Button editOrderBtn;
    /**
     * Starts empty and is replaced only when an event carries a non-null detail.
     */
    OrderDetail orderDetail = new OrderDetail();
    LinearLayout tradeIdLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_order_profile);
        studentId = this.getIntent().getStringExtra("studentId");
        studentOrderId = this.getIntent().getStringExtra("studentOrderId");
        orderNo = this.getIntent().getStringExtra("orderNo");
        initViews();
        titleView.setText("退费详情");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RefundOrderToDoAct.this.finish();
            }
        });
    }
    /**
     * The request runs off the UI thread and needs the current user's stored session id from
     * ClientSession.
     */
    void loadOrderDetail(){
        ApplicationC.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                new OrderApi().fetchOrderDetail(ClientSession.rootNode.currentUser.getStoredXsid(), studentId, studentOrderId, orderNo);
            }
        });
    }

    @Subscribe
    public void showOrderDetail(PaymentEvents.OrderDetailEvent event){
        // An event without a detail is ignored, which leaves the previous contents on screen.
        if (event.orderDetail != null){
            orderDetail = event.orderDetail;
            classId=event.orderDetail.classId;

            amountText = ""+event.orderDetail.amount;
            amountView.setText("¥ "+event.orderDetail.amount);
            feeNameView.setText(event.orderDetail.feeName);
            feeName = event.orderDetail.feeName;
            createTimeView.setText(event.orderDetail.createTime);
            endTimeView.setText(event.orderDetail.endTime);
            stuNameView.setText(event.orderDetail.studentName);
            schoolNameView.setText(event.orderDetail.schoolName);
            classNameView.setText(event.orderDetail.className);
            orderNoView.setText(""+event.orderDetail.orderNo);
            // When the trade id is null or empty, the whole trade id row is hidden rather than
            // shown blank.
            if(TextUtils.isEmpty(event.orderDetail.tradeId)){
                tradeIdLayout.setVisibility(View.GONE);
            }else {
                tradeIdLayout.setVisibility(View.VISIBLE);
                tradeIdView.setText(""+event.orderDetail.tradeId);
            }
            // The pay button is hidden and the status is fixed to the refunded text, whatever
            // status the detail carries.
            payBtn.setVisibility(View.GONE);
            statusView.setText("已退费");
            // This replaces the ¥-prefixed text set above, so the amount is finally shown as a
            // bare number.
            amountView.setText(""+event.orderDetail.amount);
            basisView.setText(event.orderDetail.basis);
        }
    }

    void initViews(){
        payBtn = (Button) findViewById(R.id.opPayBtn);
        amountView = (TextView) findViewById(R.id.opAmount);
        statusView = (TextView) findViewById(R.id.opStatus);
        feeNameView = (TextView) findViewById(R.id.opFeeName);
        createTimeView = (TextView) findViewById(R.id.opCreateTime);
        endTimeView = (TextView) findViewById(R.id.opEndTime);
        stuNameView = (TextView) findViewById(R.id.opStuName);
        schoolNameView = (TextView) findViewById(R.id.opSchoolName);
        classNameView= (TextView) findViewById(R.id.opClassName);
        tradeIdView = (TextView) findViewById(R.id.opTradeId);
        basisView = (TextView) findViewById(R.id.opBasis);
        orderNoView = (TextView) findViewById(R.id.opOrderNo);
        detailLayout = (LinearLayout) findViewById(R.id.opDetailLinear);
        tradeIdLayout = (LinearLayout) findViewById(R.id.ll_tradeId);
        titleView = (TextView) findViewById(R.id.titleTv);
        backButton = (Button) findViewById(R.id.titleBackBtn);
        findViewById(R.id.titleMore).setVisibility(View.GONE);
        postOrderBtn = (Button) findViewById(R.id.postOrder);
        editOrderBtn = (Button) findViewById(R.id.editOrder);
        // The shared order layout's post and edit buttons are hidden on this screen.
        postOrderBtn.setVisibility(View.GONE);
        editOrderBtn.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading here rather than in onCreate refreshes the detail each time the activity starts
        // again, not only on creation.
        loadOrderDetail();
    }
}
