/*
 * Shows one student fee order and drives what a parent can do with it: pay, pick optional items,
 * or report a payment problem. Each onStart runs a background fetch through OrderApi. Replies come
 * back as PaymentEvents to the @Subscribe methods, which update the views and may start further
 * requests. The fetched OrderDetail is kept in order, and the item pickers, refreshTotal and
 * submitItems all read and change its nested details and items in place. Payment is handed to
 * OrderPayAct through goToPay, and only after a status check or an unlock reply allows it.
 */
package com.dalsalix.messenger.educationPayment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.messenger.ui.BaseAct;

import java.util.Calendar;
import java.util.Iterator;

import unnamed.ClientSession;
import unnamed.LockDialog;
import unnamed.MessageDialog;
import unnamed.OrderApi;
import unnamed.OrderDetail;
import unnamed.OrderDetailItem;
import unnamed.PaymentEvents;
import unnamed.SortableName;
import unnamed.Subscribe;
import unnamed.ViewUtils;

/**
 * Activity for a single order, identified by the three ids passed in its intent. parentPayMode and
 * itemsEdited are shared flags: they decide whether the item list is drawn as editable and whether
 * pick defaults are reset on the next render.
 */
public class OrderProfileAct extends BaseAct {
    private int currentYear;//当前年
    private int currentMonth; //当前月
    private int currentDay;  //当前日
    Button backButton;
    /**
     * studentId, studentOrderId and orderNo come from the intent and are passed to every OrderApi
     * call; getEditResult can replace orderNo with the number returned by a submit.
     */
    String studentId;
    String studentOrderId;
    /**
     * Set from the fetched amount as a string and forwarded unchanged to OrderPayAct.
     */
    String tradeAmount;
    String orderNo;
    /**
     * Holds the fetched fee name; goToPay forwards it as the trade detail.
     */
    String tradeDetail;
    Button payButton;
    Button postOrderButton;
    Button editOrderButton;
    TextView amountText;
    TextView statusText;
    TextView feeNameText;
    TextView createTimeText;
    TextView endTimeText;
    TextView stuNameText;
    TextView schoolNameText;
    TextView classNameText;
    TextView tradeIdText;
    TextView basisText;
    TextView orderNoText;
    TextView titleText;
    LinearLayout detailLayout;
    LinearLayout tradeIdLayout;
    /**
     * Starts as the intent extra (0 when absent) and is overwritten by each rendered order, so the
     * value sent to OrderPayAct follows the latest fetch.
     */
    int payGateType;
    /**
     * Most recent LockDialog created by getOrderStatus or startEdit, kept so the unlock handlers
     * can cancel it later.
     */
    LockDialog countdownDialog;
    /**
     * Built lazily on the first TroubleInPayClick and reused afterwards, so its listeners are only
     * wired once.
     */
    Dialog problemDialog;
    /**
     * True draws the item list in edit form (pickers, unit prices); false draws it read-only
     * (per-line totals, dimmed unchosen items). It starts true.
     */
    Boolean parentPayMode=true;
    Boolean resubmitted=false;
    /**
     * Replaced by the fetched detail in showOrderDetail; until then it is a default-constructed
     * OrderDetail.
     */
    OrderDetail order=new OrderDetail();
    /**
     * Set by every picker change. Once true, refreshDetailList stops resetting picks to their
     * defaults, so re-rendering keeps the parent's choices. Nothing in this class sets it back to
     * false.
     */
    Boolean itemsEdited=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_order_profile);

        studentId = getIntent().getStringExtra("studentId");
        studentOrderId = getIntent().getStringExtra("studentOrderId");
        orderNo = getIntent().getStringExtra("orderNo");
        // payGateType falls back to 0 when the starter sent no such extra.
        payGateType=getIntent().getIntExtra("payGateType",0);
        // Must run before any view field is touched, including titleText on the next line.
        bindViews();
        titleText.setText("缴费详情");

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Today's date is captured once here, and showOrderDetail compares the order's end date
        // against it. MONTH gets +1 because Calendar months count from zero. The order itself is
        // not loaded here; onStart calls loadOrder after onCreate.
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(calendar.YEAR);
        currentMonth = calendar.get(calendar.MONTH)+1;
        currentDay = calendar.get(calendar.DAY_OF_MONTH);


    }
    /**
     * Starts the detail fetch on the shared pool and returns at once; the result arrives later as
     * an OrderDetailEvent handled by showOrderDetail.
     */
    void loadOrder(){
        ApplicationC.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                new OrderApi().fetchOrderDetail(ClientSession.rootNode.currentUser.getStoredXsid(),studentId,studentOrderId,orderNo);
            }
        });
    }
    /**
     * Renders a fetched order or blocks it with a dialog. A null orderDetail is ignored and the
     * current views are left as they are.
     */
    @Subscribe
    public void showOrderDetail(PaymentEvents.OrderDetailEvent event){
        if (event.orderDetail!=null){
            // There are three outcomes. A pick order whose lockStatus is 150 and whose lockerJid
            // is not the current user's jid gets a non-cancelable notice. lockStatus 18 gets a
            // notice that closes the page. Anything else is rendered.
            if(event.orderDetail.needsPick&&event.orderDetail.lockStatus==150&&
                    !ClientSession.rootNode.currentUser.userBuilder.getJid().equals(event.orderDetail.lockerJid)){
                Dialog lockedDialog=new Dialog(this,R.style.bindDialog);
                lockedDialog.setContentView(R.layout.dialog_locked_order);
                lockedDialog.setCancelable(false);
                lockedDialog.setCanceledOnTouchOutside(false);
                ((TextView)lockedDialog.findViewById(R.id.orderLockedText)).setText("老师调整了此订单的商品单价。\n"+"您现在可以根据新的单价进行选择和缴费了。");
                lockedDialog.findViewById(R.id.orderLocked).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        lockedDialog.cancel();
                        ApplicationC.threadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (countdownDialog!=null)
                                    countdownDialog.cancel();
                                // Unlocks with request code 204, which unLockOrder only answers
                                // with a toast. In this branch order and the views are not updated
                                // from the event.
                                new OrderApi().unlockOrder(204,ClientSession.rootNode.currentUser.getStoredXsid(),studentId,studentOrderId,orderNo);
                            }
                        });
                    }
                });
                lockedDialog.show();
            }else if (event.orderDetail.lockStatus==18){
                // Non-cancelable, so the only way out is the button, which also finishes the
                // activity.
                Dialog lockedDialog=new Dialog(this,R.style.bindDialog);
                lockedDialog.setContentView(R.layout.dialog_locked_order);
                lockedDialog.setCancelable(false);
                lockedDialog.setCanceledOnTouchOutside(false);
                ((TextView)lockedDialog.findViewById(R.id.orderLockedText)).setText("该订单已经被修改，请查看最新订单");
                lockedDialog.findViewById(R.id.orderLocked).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        lockedDialog.cancel();
                        finish();
                    }
                });
                lockedDialog.show();
            }
            else {
                // From here the pickers edit this fetched object, because refreshDetailList and
                // the listeners it builds all read the field order.
                order=event.orderDetail;
                payGateType=event.orderDetail.payGateType;
                tradeAmount=""+event.orderDetail.amount;
                amountText.setText("¥ "+event.orderDetail.amount);
                feeNameText.setText(event.orderDetail.feeName);
                tradeDetail=event.orderDetail.feeName;
                createTimeText.setText(event.orderDetail.createTime);
                endTimeText.setText(event.orderDetail.endTime);
                stuNameText.setText(event.orderDetail.studentName);
                schoolNameText.setText(event.orderDetail.schoolName);
                classNameText.setText(event.orderDetail.className);
                orderNoText.setText(""+event.orderDetail.orderNo);
                // The trade id row shows only when tradeId is non-empty.
                if(TextUtils.isEmpty(event.orderDetail.tradeId)){
                    tradeIdLayout.setVisibility(View.GONE);
                }else {
                    tradeIdLayout.setVisibility(View.VISIBLE);
                    tradeIdText.setText(""+event.orderDetail.tradeId);
                }

                // This line can only lower the flag. When it is true and needsPick is false it
                // becomes false, and once false it stays false on later fetches. The needsPick
                // branch below raises it again.
                if(parentPayMode)
                    parentPayMode=event.orderDetail.needsPick;
                // Runs before the button logic below, so the payButton visibility chosen in
                // refreshDetailList can be overridden by the status branches that follow.
                refreshDetailList(order);
                // Full-width, 54dp-high bar at the bottom, used as the layout of the disabled
                // past-deadline button.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        ViewUtils.dp2px(this,54));
                params.gravity = Gravity.BOTTOM;
                // Status 2 skips all deadline logic and only shows the paid state with every
                // action button hidden.
                if(event.orderDetail.status != 2) {
                    // The end date must split on "-" into exactly three integer parts for
                    // parseInt; any other shape falls to the past-deadline branch. Worked example:
                    // with today at month 6, day 15 of the current year, an end date of month 6,
                    // day 15 counts as open, while day 14 counts as past. An end date in a later
                    // year is open whatever its month.
                    String []time = event.orderDetail.endTime.split("-");
                    // 截止日期（年-月-日）尚未过去
                    if(time.length == 3 && (Integer.parseInt(time[0]) > currentYear || (Integer.parseInt(time[0]) >= currentYear && Integer.parseInt(time[1]) > currentMonth) || (Integer.parseInt(time[0]) >= currentYear && Integer.parseInt(time[1]) >= currentMonth && Integer.parseInt(time[2]) >= currentDay))) {
                        // A zero amount means the parent takes no part: the button is hidden and
                        // the order is shown as done.
                        if(event.orderDetail.amount == 0){
                            payButton.setVisibility(View.GONE);
                            statusText.setText("订单已完成");
                            amountText.setText("不参与此次缴费");
                        }else {
                            // Only status 1 and 4 are handled; any other status leaves the status
                            // text and button as they were.
                            switch (event.orderDetail.status) {
                                case 1:
                                    // The waiting text depends on whether a trade id exists, then
                                    // on multiChoice and needsPick.
                                    if(TextUtils.isEmpty(event.orderDetail.tradeId)) {
                                        if(event.orderDetail.multiChoice){
                                            if(!event.orderDetail.needsPick){
                                                statusText.setText("等待家长缴费");
                                            }else {
                                                statusText.setText("等待家长选择缴费项");
                                            }
                                        }else {
                                            statusText.setText("等待家长缴费");
                                        }
                                    }else{
                                        statusText.setText("等待银行返回支付结果");
                                    }
                                    //是否超过支付截止时间
                                    if (event.orderDetail.deadlineState == 1 || event.orderDetail.deadlineState == 2 || event.orderDetail.deadlineState == 3) {
                                        payButton.setEnabled(true);
                                        payButton.setVisibility(View.VISIBLE);
                                        // Open state: a 56dp square button at the bottom-right
                                        // with 16dp margins. setTextSize(20) is in sp.
                                        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                                                ViewUtils.dp2px(OrderProfileAct.this, 56), ViewUtils.dp2px(OrderProfileAct.this, 56));
                                        params2.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                                        params2.bottomMargin= ViewUtils.dp2px(OrderProfileAct.this,16);
                                        params2.rightMargin= ViewUtils.dp2px(OrderProfileAct.this,16);
                                        payButton.setText("缴费");
                                        payButton.setTextSize(20);
                                        payButton.setLayoutParams(params2);
                                        payButton.setBackgroundResource(R.drawable.bg_yellow_btn);
                                        payButton.setVisibility(View.VISIBLE);
                                    } else {
                                        statusText.setText("超过截止时间");
                                        payButton.setText("已超过截止时间，请联系班主任");
                                        payButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                                        payButton.setEnabled(false);
                                        payButton.setLayoutParams(params);
                                        payButton.setBackgroundResource(R.color.gray_light);
                                        payButton.setVisibility(View.VISIBLE);
                                    }
                                    break;
                                // Status 4 enables the button while open but keeps whatever text,
                                // size and layout it already had.
                                case 4:
                                    statusText.setText("请联系客服");
                                    if (event.orderDetail.deadlineState == 1 || event.orderDetail.deadlineState == 2 || event.orderDetail.deadlineState == 3) {
                                        payButton.setEnabled(true);
                                        payButton.setVisibility(View.VISIBLE);
                                    }else{
                                        statusText.setText("超过截止时间");
                                        payButton.setText("已超过截止时间，请联系班主任");
                                        payButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                                        payButton.setEnabled(false);
                                        payButton.setLayoutParams(params);
                                        payButton.setBackgroundResource(R.color.gray_light);
                                        payButton.setVisibility(View.VISIBLE);
                                    }
                                    break;
                            }
                        }
                    }else {
                        // End date past or unparsable: the button becomes a disabled full-width
                        // bar with a fixed colour and 0.9 alpha.
                        statusText.setText("超过截止时间");
                        payButton.setText("已超过截止时间，请联系班主任");
                        payButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        payButton.setGravity(Gravity.CENTER);
                        payButton.setEnabled(false);
                        payButton.setBackgroundColor(Color.parseColor("#B3BCD7"));
                        payButton.setAlpha(0.9f);
                        payButton.setLayoutParams(params);
                        payButton.setVisibility(View.VISIBLE);
                    }
                    // Runs after the date branch and wins over it. Status 3 or a zero amount hides
                    // the button. Otherwise, needsPick shows only the submit button and switches
                    // back to edit mode; a single-choice order, or one already submitted
                    // (parentPayMode false), shows the pay button.
                    if(event.orderDetail.status== 3||event.orderDetail.amount == 0) {
                        payButton.setVisibility(View.GONE);
                        statusText.setText("订单已完成");
                        amountText.setText("不参与此次缴费");
                    }else{
                        if(event.orderDetail.needsPick){
                            payButton.setVisibility(View.GONE);
                            editOrderButton.setVisibility(View.GONE);
                            postOrderButton.setVisibility(View.VISIBLE);
                            parentPayMode=true;
                        }else {
                            if(!event.orderDetail.multiChoice||!parentPayMode){
                                payButton.setVisibility(View.VISIBLE);
                            }else {
                                payButton.setVisibility(View.GONE);
                            }
                        }
                    }
                }else {
                    statusText.setText("已完成缴费");
                    payButton.setVisibility(View.GONE);
                    editOrderButton.setVisibility(View.GONE);
                    postOrderButton.setVisibility(View.GONE);
                }
                // Basis text is set in both the unpaid and the paid path.
                basisText.setText(event.orderDetail.basis);
            }
        }
    }
    /**
     * Does nothing unless all three ids are non-empty. It asks for the order status with request
     * code 3, and getOrderStatus decides whether to go on to payment.
     */
    public void payOrderNow(View v){
        if (!TextUtils.isEmpty(studentId)
                &&!TextUtils.isEmpty(studentOrderId)
                &&!TextUtils.isEmpty(orderNo)){
            Toast.makeText(OrderProfileAct.this, "正在进入缴费页", Toast.LENGTH_SHORT).show();
            ApplicationC.threadPool.execute(new Runnable() {
                @Override
                public void run() {

                    new OrderApi().fetchOrderStatus(ClientSession.rootNode.currentUser.getStoredXsid(),3,studentId,studentOrderId,orderNo);
                }
            });
        }
    }
    /**
     * Opens the help page in OrderWebViewActivity. The view argument is unused, which lets
     * titleMoreOperation call it with null.
     */
    public void Assistant4PayClick(View view){
        Intent intent = new Intent(this, OrderWebViewActivity.class);
        intent.putExtra("link_url", "https://pay.example/help/help.html");
        intent.putExtra("title_content", "帮助");
        startActivity(intent);
    }
    /**
     * Shows the bottom problem menu, building it on the first call only. Its listeners read the
     * fields at click time, so a later change to orderNo is still seen.
     */
    public void TroubleInPayClick(View view){
        if(problemDialog == null) {
            problemDialog = new Dialog(this, R.style.DownToUpSlideDialog);
            problemDialog.setContentView(R.layout.dialog_problem_pay);
            problemDialog.findViewById(R.id.tv_problem_pay_unshow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    problemDialog.dismiss();
                    Toast.makeText(OrderProfileAct.this, "正在查询订单支付状态", Toast.LENGTH_SHORT).show();
                    ApplicationC.threadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Request code 1 makes getOrderPayStatus use its first set of
                            // messages.
                            new OrderApi().fetchPayStatus(ClientSession.rootNode.currentUser.getStoredXsid(),1, studentId, studentOrderId, orderNo);
                        }
                    });
                }
            });
            problemDialog.findViewById(R.id.tv_problem_pay_invalid_order).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    problemDialog.dismiss();
                    Toast.makeText(OrderProfileAct.this, "正在查询订单支付状态", Toast.LENGTH_SHORT).show();
                    ApplicationC.threadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Request code 2 selects the second set of messages in
                            // getOrderPayStatus.
                            new OrderApi().fetchPayStatus(ClientSession.rootNode.currentUser.getStoredXsid(),2, studentId, studentOrderId, orderNo);
                        }
                    });
                }
            });
            problemDialog.findViewById(R.id.tv_problem_pay_unenter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    problemDialog.dismiss();
                    // Opens the error report for this order with an empty error text.
                    Intent intent = new Intent(OrderProfileAct.this, ReportOrderErrorAct.class);
                    intent.putExtra("order_number", orderNo);
                    intent.putExtra("order_studentid", studentId);
                    intent.putExtra("order_error_info", "");
                    startActivity(intent);
                }
            });
            problemDialog.findViewById(R.id.tv_problem_pay_invalid_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    problemDialog.dismiss();
                    Intent intent = new Intent(OrderProfileAct.this, OrderWebViewActivity.class);
                    intent.putExtra("link_url", "https://pay.example/service/issue.html");
                    intent.putExtra("title_content", "信息错误");
                    startActivity(intent);
                }
            });

            problemDialog.findViewById(R.id.tv_problem_pay_other).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    problemDialog.dismiss();
                    Intent intent = new Intent(OrderProfileAct.this, OrderWebViewActivity.class);
                    intent.putExtra("link_url", "https://pay.example/service/help.html");
                    intent.putExtra("title_content", "其他问题");
                    startActivity(intent);
                }
            });

            // Stretches the dialog to full width and anchors it at the bottom of the screen.
            Window dialogWindow = problemDialog.getWindow();
            WindowManager.LayoutParams p2 = dialogWindow.getAttributes();
            p2.width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialogWindow.setGravity(Gravity.BOTTOM);
        }

        problemDialog.show();
    }
    /**
     * Handles status replies. Request code 3 (from payOrderNow) maps the reply's count to an
     * action; code 1 only shows a fixed dialog; code 2 does nothing. A null orderStatus is
     * ignored.
     */
    @Subscribe
    public void getOrderStatus(PaymentEvents.OrderStatusEvent event){
        if (event.orderStatus!=null){
            if (event.requestCode==3){
                // count -1 does nothing; 0, 100 and 102 go straight to payment; 18, 20, 30, 50 and
                // 200 each show a toast; 150 depends on who holds the lock; 155 shows the batch
                // notice. Any other count shows a blocking dialog of count followed by content (7
                // and "x" give "7x") that closes the page.
                switch (event.orderStatus.count){
                    case -1:
                        break;
                    case 0:
                    case 100:
                    case 102:
                        goToPay();
                        break;
                    case 18:
                        Toast.makeText(this,"此订单金额已被更新，请查看最新金额后进行支付。",Toast.LENGTH_SHORT).show();
                        break;
                    case 20:
                        Toast.makeText(this,"此订单超过一学期未支付，已被关闭，无法继续支付。请向班主任核实是否需要继续缴费",Toast.LENGTH_SHORT).show();
                        break;
                    case 30:
                    case 50:
                        Toast.makeText(this,"此订单已被删除或出现错误。请向班主任核实是否需要继续缴费",Toast.LENGTH_SHORT).show();
                        break;
                    case 150:
                        // The lock holder is compared by the reply's name against the current
                        // user's jid; a match pays at once.
                        if(ClientSession.rootNode.currentUser.userBuilder.getJid().equals(event.orderStatus.name)){
                            goToPay();
                        }else {
                            // Lock held by someone else: a LockDialog with a deadline 10 000 ms
                            // ahead. Its UnlockListener requests unlock 201, and unLockOrder then
                            // goes to payment.
                            countdownDialog=new LockDialog(this,R.style.bindDialog,System.currentTimeMillis()+10000);
                            countdownDialog.setListener(new UnlockListener());
                            countdownDialog.show();
                        }
                        break;
                    case 155:
                        showBatchPayLock();
                        break;
                    case 200:
                        Toast.makeText(this,"此订单已被支付成功，请勿重复支付",Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Dialog lockedDialog=new Dialog(this,R.style.bindDialog);
                        lockedDialog.setContentView(R.layout.dialog_locked_order);
                        lockedDialog.setCancelable(false);
                        lockedDialog.setCanceledOnTouchOutside(false);
                        ((TextView)lockedDialog.findViewById(R.id.orderLockedText)).setText(event.orderStatus.count+event.orderStatus.content);
                        lockedDialog.findViewById(R.id.orderLocked).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                lockedDialog.cancel();
                                finish();
                            }
                        });
                        lockedDialog.show();
                }
            }else if (event.requestCode==1){
                // Shows a fixed dialog layout; none of the reply's data is used.
                Dialog dialog=new Dialog(this);
                dialog.setContentView(R.layout.dialog_tp_simple_txt);
                dialog.show();
            }else if (event.requestCode==2){

            }
        }

    }
    /**
     * Acts only on a non-null event that reports unlocked while the activity is not finishing;
     * every other case, including a successful unlock during finish, shows the failure toast.
     */
    @Subscribe
    public void unLockOrder(PaymentEvents.UnlockOrderEvent event){
        if (event!=null&&
                event.unlocked&&
                !isFinishing()){
            // 201 (from UnlockListener) cancels the countdown and pays. 202 (from startEdit)
            // switches to edit mode and redraws from the cached order without a refetch. 204 only
            // shows a toast. Other codes do nothing.
            if (event.requestCode== 201){
                Toast.makeText(OrderProfileAct.this,"解锁成功，可继续进行支付！",Toast.LENGTH_SHORT).show();
                if (countdownDialog!=null)
                    countdownDialog.cancel();
                goToPay();
            }else if (event.requestCode== 202){
                parentPayMode=true;
                refreshDetailList(order);
            }else if (event.requestCode== 204){
                Toast.makeText(OrderProfileAct.this,"请继续进行支付！",Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(OrderProfileAct.this,"解锁失败",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Each string extra is built with ""+, so a null id is sent as the text "null". The tradeId
     * extra carries orderNo.
     */
    void goToPay(){
        startActivity(new Intent(this,OrderPayAct.class)
                .putExtra("studentId",""+studentId)
                .putExtra("studentOrderId",""+studentOrderId)
                .putExtra("orderNo",""+orderNo)
                .putExtra("tradeAmount",""+tradeAmount)
                .putExtra("tradeId",""+orderNo)
                .putExtra("tradeDetail",""+tradeDetail)
                .putExtra("payGateType",payGateType));
    }


    /**
     * Handles replies to the two problem-menu queries. The outer switch picks the message set by
     * request code; unlisted payStatus values show nothing. 101 offers a confirm that clears the
     * trade id with code 2008 in the background. 50 opens EducationPayControllerAct on confirm.
     */
    @Subscribe
    public void getOrderPayStatus(PaymentEvents.PayStatusEvent event){
        if (event!=null){
            switch (event.requestCode){
                case 1:
                    switch (event.payStatus){
                        case 0:
                        case 100:
                            showMessageDialog("系统重新向银行查询了交易状态。\n您的订单暂时没有返回交易成功的信息。\n您可以：" +
                                    "\n\n1.等待一段时间再查看;" +
                                    "\n2.若确认支付未成功，重新支付;" +
                                    "\n3.联系客服解决。");
                            break;
                        case 80:
                        case 200:
                            showMessageDialog("系统重新向银行查询了交易状态，您的订单已确认支付成功");
                            break;
                        case 101:
                            showMessageDialog("系统重新向银行查询了交易状态。\n" +
                                    "您的订单已确认支付失败，需要您重新进行支付。\n\n" +
                                    "如果您已收到扣款短信，通常银行会在一段时间内退回资金。", new ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    ApplicationC.threadPool.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            new OrderApi().clearTradeId(ClientSession.rootNode.currentUser.getStoredXsid(),2008,studentId,studentOrderId,orderNo);
                                        }
                                    });
                                }
                            });
                            break;
                        case 50:
                            showMessageDialog("您的订单已被老师设置为无需缴费", new ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    startActivity(new Intent(OrderProfileAct.this, EducationPayControllerAct.class));
                                }
                            });
                            break;

                    }
                    break;

                case 2:
                    switch (event.payStatus){
                        case 0:
                        case 100:
                            showMessageDialog("系统已对您的订单做了处理，您现在可以尝试继续进行支付了。");
                            break;
                        case 80:
                        case 200:
                            showMessageDialog("系统重新向银行查询了交易状态，您的订单已确认支付成功");
                            break;
                        case 101:
                            showMessageDialog("系统已对您的订单做了处理，您现在可以尝试继续进行支付了。", new ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    ApplicationC.threadPool.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            new OrderApi().clearTradeId(ClientSession.rootNode.currentUser.getStoredXsid(),2008,studentId,studentOrderId,orderNo);
                                        }
                                    });
                                }
                            });
                            break;
                        case 50:
                            showMessageDialog("您的订单已被老师设置为无需缴费", new ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    startActivity(new Intent(OrderProfileAct.this, EducationPayControllerAct.class));
                                }
                            });
                            break;

                    }
                    break;
            }

        }
    }
    /**
     * Builds a new small menu at the top-right on every call. Its two entries close it and reuse
     * the help and problem handlers with a null view.
     */
    public void titleMoreOperation(View view){
        final Dialog dialog = new Dialog(this, R.style.bindDialog);
        dialog.setContentView(R.layout.dialog_problem_in_profile);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams p2 = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.TOP|Gravity.RIGHT);
        dialogWindow.setAttributes(p2);
        dialog.findViewById(R.id.problemInProfileAssistant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Assistant4PayClick(null);
            }
        });
        dialog.findViewById(R.id.problemInProfileTrouble).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                TroubleInPayClick(null);
            }
        });
        dialog.show();
    }
    /**
     * Looks up every view field. titleMore only gets its icon and is not kept.
     */
    void bindViews(){
        payButton = (Button) findViewById(R.id.opPayBtn);
        amountText=(TextView)findViewById(R.id.opAmount);
        statusText=(TextView)findViewById(R.id.opStatus);
        feeNameText=(TextView)findViewById(R.id.opFeeName);
        createTimeText=(TextView)findViewById(R.id.opCreateTime);
        endTimeText=(TextView)findViewById(R.id.opEndTime);
        stuNameText=(TextView)findViewById(R.id.opStuName);
        schoolNameText=(TextView)findViewById(R.id.opSchoolName);
        classNameText=(TextView)findViewById(R.id.opClassName);
        tradeIdText=(TextView)findViewById(R.id.opTradeId);
        basisText=(TextView)findViewById(R.id.opBasis);
        orderNoText=(TextView)findViewById(R.id.opOrderNo);
        detailLayout=(LinearLayout)findViewById(R.id.opDetailLinear);
        tradeIdLayout=(LinearLayout)findViewById(R.id.ll_tradeId);
        titleText=(TextView)findViewById(R.id.titleTv);
        backButton=(Button)findViewById(R.id.titleBackBtn);
        findViewById(R.id.titleMore).setBackgroundResource(R.drawable.ic_problem);
        postOrderButton=(Button)findViewById(R.id.postOrder);
        editOrderButton=(Button)findViewById(R.id.editOrder);
    }
    /**
     * Unlike the other notices, this one is left cancelable, and its button only closes it.
     */
    void showBatchPayLock(){
        Dialog lockedDialog=new Dialog(this,R.style.bindDialog);
        lockedDialog.setContentView(R.layout.dialog_locked_order);
        ((TextView)lockedDialog.findViewById(R.id.orderLockedText)).setText("正在被老师批量代缴");
        lockedDialog.findViewById(R.id.orderLocked).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lockedDialog.cancel();
            }
        });
        lockedDialog.show();
    }
    private void showMessageDialog(String message) {
        showMessageDialog(message, null);
    }
    /**
     * Shows a titled message with one button; onConfirm runs only when a callback was given,
     * otherwise the button just responds to the click.
     */
    private void showMessageDialog(String message, final ConfirmCallback callback) {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setTitle("订单状态");
        builder.setMessage(message);
        builder.setButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        });
        builder.create().show();
    }
    /**
     * Inner class, so it reads the ids when the unlock fires and requests unlock with code 201.
     */
    public class UnlockListener implements LockDialog.UnlockListener{

        @Override
        public void onUnlock() {
            ApplicationC.threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    new OrderApi().unlockOrder(201,ClientSession.rootNode.currentUser.getStoredXsid(),studentId,studentOrderId,orderNo);
                }
            });
        }
    }
    /**
     * Refetches on every start, so returning from payment or the report screen reloads the order.
     * showPaidLock and getEditResult also call it directly to force a reload.
     */
    @Override
    protected void onStart() {
        super.onStart();
        loadOrder();
    }

    /**
     * Rebuilds detailLayout from scratch. A multiChoice order gets item rows with pickers;
     * otherwise detailMap gets plain name/value rows. Each picker click calls it again, so all
     * rows and listeners are recreated per change. A multiChoice order with no details leaves the
     * old rows and only sets the pay button.
     */
    void refreshDetailList(final OrderDetail detailOrder){
        if(detailOrder.multiChoice){
            if (detailOrder.details != null && detailOrder.details.size() > 0) {
                detailLayout.removeAllViews();
                // Set on every render; setOnClickListener replaces the previous listener, so only
                // one is active.
                postOrderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmSubmit();
                    }
                });
                editOrderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        parentPayMode=true;
                        startEdit();
                    }
                });
                // Edit mode offers submit; read-only mode offers edit.
                if(parentPayMode){
                    postOrderButton.setVisibility(View.VISIBLE);
                    editOrderButton.setVisibility(View.GONE);
                }else {
                    postOrderButton.setVisibility(View.GONE);
                    editOrderButton.setVisibility(View.VISIBLE);
                }
                // Before the first edit, picks are reset: score 1 items are unchecked with
                // quantity 0, and score 2 items start at quantity index. For example, index 1 and
                // code 5 start at 1, can go down to 1 and up to 5.
                if(detailOrder.needsPick&&!itemsEdited){
                    if(detailOrder.details != null && detailOrder.details.size() > 0){
                        for(int i=0;i<detailOrder.details.size();i++){
                            for(int j=0;j<detailOrder.details.get(i).items.size();j++){
                                if(detailOrder.details.get(i).items.get(j).score==1){
                                    detailOrder.details.get(i).items.get(j).flagged=false;
                                    detailOrder.details.get(i).items.get(j).rank=0;
                                }else if(detailOrder.details.get(i).items.get(j).score==2){
                                    detailOrder.details.get(i).items.get(j).flagged=false;
                                    detailOrder.details.get(i).items.get(j).rank=detailOrder.details.get(i).items.get(j).index;
                                }
                            }
                        }
                    }
                }
                for (OrderDetailItem orderDetailItem : detailOrder.details) {
                    for (int i=0;i<orderDetailItem.items.size();i++){
                        final SortableName item= orderDetailItem.items.get(i);
                        View item_op_detail_view = LayoutInflater.from(this).inflate(R.layout.item_op_detail_multi_c, null);
                        TextView charge_name = (TextView) item_op_detail_view.findViewById(R.id.tv_order_charge_name);
                        TextView charge_num = (TextView) item_op_detail_view.findViewById(R.id.feeItemNum);
                        TextView charge_money = (TextView) item_op_detail_view.findViewById(R.id.itemFeeAmount);
                        Button des=(Button)item_op_detail_view.findViewById(R.id.desFeeItem);
                        Button plus=(Button)item_op_detail_view.findViewById(R.id.plusFeeItem);
                        CheckBox ctv_charge =(CheckBox)item_op_detail_view.findViewById(R.id.cbxFeeItem);
                        // A paid order or a required item (score 0) uses the default check box
                        // drawable.
                        if (order.payStatus==200||item.score == 0) {
                            ctv_charge.setButtonDrawable(R.drawable.cbx_pay_defaults);
                        } else {
                            ctv_charge.setButtonDrawable(R.drawable.cbx_pay);
                        }
                        // score 0 items get a suffix marking them required.
                        charge_name.setText(""+item.name+(orderDetailItem.items.get(i).score == 0?"(必选)":""));
                        if(parentPayMode){
                            // weight is in thousandths. Edit mode shows the unit price: 12500
                            // gives "¥12.5". Read-only shows weight/1000*rank, so 12500 with rank
                            // 3 gives "¥37.5"; an unchecked score 1 shows "¥0.00".
                            charge_money.setText("¥"+formatAmount(item.weight/1000.00));
                        }else{
                            if(item.score==0||item.score==2){
                                charge_money.setText("¥"+formatAmount(item.weight/1000.00*item.rank));
                            }else if(item.score==1){
                                if(item.flagged){
                                    charge_money.setText("¥"+formatAmount(item.weight/1000.00*item.rank));
                                }else {
                                    charge_money.setText("¥"+"0.00");
                                }
                            }
                        }
                        charge_num.setText(""+item.rank);
                        // Lowers rank by one on every item in order.details whose group detailId
                        // equals item.count and whose name matches, so same-named items in one
                        // group change together. It then redraws and retotals, and only while rank
                        // is above index.
                        des.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Marked as edited even when the decrease is refused.
                                itemsEdited=true;
                                if(item.rank>item.index){
                                    for(int l=0;l<order.details.size();l++){
                                        if(order.details.get(l).detailId==item.count){
                                            for(int k=0;k<order.details.get(l).items.size();k++){
                                                if(order.details.get(l).items.get(k).name.equals(item.name)){
                                                    order.details.get(l).items.get(k).rank=order.details.get(l).items.get(k).rank-1;
                                                }
                                            }
                                        }
                                    }
                                    refreshDetailList(order);
                                    refreshTotal();
                                }else{
                                    Toast.makeText(OrderProfileAct.this,"无法再减少",Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        // Same matching as the minus button, bounded above by item.code.
                        plus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                itemsEdited=true;
                                if(item.rank<item.code){
                                    for(int l=0;l<order.details.size();l++){
                                        if(order.details.get(l).detailId==item.count){
                                            for(int k=0;k<order.details.get(l).items.size();k++){
                                                if(order.details.get(l).items.get(k).name.equals(item.name)){
                                                    order.details.get(l).items.get(k).rank=order.details.get(l).items.get(k).rank+1;
                                                }
                                            }
                                        }
                                    }
                                    refreshDetailList(order);
                                    refreshTotal();
                                }else{
                                    Toast.makeText(OrderProfileAct.this,"无法再增加",Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        // Sets flagged on matching items and retotals without redrawing.
                        // setChecked further down runs after this listener is attached, so
                        // rendering an item whose flagged is true fires it once, which sets
                        // itemsEdited.
                        ctv_charge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                Log.e("check","changed");
                                itemsEdited=true;
                                for(int l=0;l<order.details.size();l++){
                                    if(order.details.get(l).detailId==item.count){
                                        for(int k=0;k<order.details.get(l).items.size();k++){
                                            if(order.details.get(l).items.get(k).name.equals(item.name)){
                                                order.details.get(l).items.get(k).flagged=isChecked;
                                            }
                                        }
                                    }
                                }
                                refreshTotal();
                            }
                        });
                        // Edit layout: the amount sits 146dp from the left, vertically centred.
                        // score 0 shows a selected, disabled box; score 1 an enabled box; score 2
                        // the quantity stepper; any other score no control.
                        if(parentPayMode){
                            RelativeLayout.LayoutParams params =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            charge_money.setLayoutParams(params);
                            params.setMargins(ViewUtils.dp2px(this,146), 0, 0, 0);
                            params.addRule(RelativeLayout.CENTER_VERTICAL);
                            charge_money.setGravity(Gravity.LEFT);
                            if(orderDetailItem.items.get(i).score == 0){
                                ctv_charge.setVisibility(View.VISIBLE);
                                ctv_charge.setSelected(true);
                                ctv_charge.setEnabled(false);
                                plus.setVisibility(View.GONE);
                                des.setVisibility(View.GONE);
                                charge_num.setVisibility(View.GONE);
                            }
                            else if(orderDetailItem.items.get(i).score == 1){
                                ctv_charge.setVisibility(View.VISIBLE);
                                ctv_charge.setChecked(orderDetailItem.items.get(i).flagged);
                                if(parentPayMode)
                                    ctv_charge.setEnabled(true);
                                else
                                    ctv_charge.setEnabled(false);
                                plus.setVisibility(View.GONE);
                                des.setVisibility(View.GONE);
                                charge_num.setVisibility(View.GONE);
                            }
                            else if(orderDetailItem.items.get(i).score == 2){
                                ctv_charge.setVisibility(View.GONE);
                                if(parentPayMode){
                                    plus.setVisibility(View.VISIBLE);
                                    des.setVisibility(View.VISIBLE);
                                }else {
                                    plus.setVisibility(View.INVISIBLE);
                                    des.setVisibility(View.INVISIBLE);
                                }
                                charge_num.setVisibility(View.VISIBLE);
                            }else {
                                ctv_charge.setVisibility(View.GONE);
                                plus.setVisibility(View.GONE);
                                des.setVisibility(View.GONE);
                                charge_num.setVisibility(View.GONE);
                            }
                            charge_money.setTextColor(getResources().getColor(R.color.order_pay_amount_black));
                            charge_name.setTextColor(getResources().getColor(R.color.order_pay_amount_black));
                        }else {
                            if((orderDetailItem.items.get(i).score==1&&!orderDetailItem.items.get(i).flagged)){
                                charge_money.setTextColor(getResources().getColor(R.color.order_not_chsen));
                                charge_name.setTextColor(getResources().getColor(R.color.order_not_chsen));
                            }else if(orderDetailItem.items.get(i).score==2&&orderDetailItem.items.get(i).rank==0){
                                charge_money.setTextColor(getResources().getColor(R.color.order_not_chsen));
                                charge_name.setTextColor(getResources().getColor(R.color.order_not_chsen));
                            } else{
                                charge_money.setTextColor(getResources().getColor(R.color.order_pay_amount_black));
                                charge_name.setTextColor(getResources().getColor(R.color.order_pay_amount_black));
                            }
                            ctv_charge.setVisibility(View.GONE);
                            plus.setVisibility(View.GONE);
                            des.setVisibility(View.GONE);
                            charge_num.setVisibility(View.GONE);
                            charge_money.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT));
                            charge_name.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT));

                            charge_money.setGravity(Gravity.RIGHT);
                        }
                        detailLayout.addView(item_op_detail_view);

                    }
                }
            }
            // Edit mode hides the pay button and read-only shows it; showOrderDetail may still
            // change this afterwards.
            if(parentPayMode)
                payButton.setVisibility(View.GONE);
            else
                payButton.setVisibility(View.VISIBLE);
        }else if(detailOrder.detailMap != null){
            postOrderButton.setVisibility(View.GONE);
            editOrderButton.setVisibility(View.GONE);
            detailLayout.removeAllViews();
            // Each key becomes a row whose value is the double's string plus 元, so 120 shows as
            // "120.0元".
            Iterator<String> detailKeys = detailOrder.detailMap.keys();
            while(detailKeys.hasNext()) {
                String key = detailKeys.next();
                String value = ""+detailOrder.detailMap.optDouble(key);
                Log.e("has detail",""+key+value);
                View item_op_detail_view = LayoutInflater.from(this).inflate(R.layout.item_op_detail, null);
                TextView charge_name = (TextView) item_op_detail_view.findViewById(R.id.tv_order_charge_name);
                TextView charge_money = (TextView) item_op_detail_view.findViewById(R.id.tv_order_charge_money);
                charge_name.setText(key);
                charge_money.setText(value+"元");
                detailLayout.addView(item_op_detail_view);
            }
        }
    }
    /**
     * Before submitting, a selection counts as non-empty if any required item exists, any score 1
     * item is checked, or any score 2 item has quantity above 0. An empty selection asks for
     * confirmation that the amount is 0. status 200 shows the paid notice instead.
     */
    private void confirmSubmit(){
        if(order.status!=200){
            Boolean hasChosen=false;
            for(int i=0;i<order.details.size();i++){
                for(int j=0;j<order.details.get(i).items.size();j++){
                    if(order.details.get(i).items.get(j).score==0){
                        hasChosen=true;
                    }else if(order.details.get(i).items.get(j).score==1){
                        if(order.details.get(i).items.get(j).flagged){
                            hasChosen=true;
                        }
                    }else if(order.details.get(i).items.get(j).score==2){
                        if(order.details.get(i).items.get(j).rank>0){
                            hasChosen=true;
                        }
                    }
                }
            }
            if(!hasChosen){
                final Dialog lockedDialog=new Dialog(this,R.style.bindDialog);
                lockedDialog.setContentView(R.layout.dialog_locked_order);
                ((TextView)lockedDialog.findViewById(R.id.orderLockedText)).setText("订单金额为0，如果确认，您将不参与本次缴费");
                lockedDialog.findViewById(R.id.orderLocked).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitItems();
                        lockedDialog.cancel();
                    }
                });
                ((Button)lockedDialog.findViewById(R.id.orderNegative)).setVisibility(View.VISIBLE);
                lockedDialog.findViewById(R.id.orderNegative).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        lockedDialog.cancel();
                    }
                });
                lockedDialog.show();
            }else {
                submitItems();
            }
        }else{
            showPaidLock();
        }

    }
    /**
     * Handles a submit result. code 0 switches to read-only, shows the message, and reloads only
     * when data carries a new order number; with empty data the views are not redrawn.
     */
    @Subscribe
    public void getEditResult(PaymentEvents.PickResultEvent event){
        if(event!=null&&event.code==0){
            parentPayMode=false;
            Toast.makeText(OrderProfileAct.this,""+event.message,Toast.LENGTH_SHORT).show();
            if(!TextUtils.isEmpty(event.data)){
                orderNo=event.data;
                onStart();
            }
        }else{
            // 701 and 702 show a conflict notice whose button switches to read-only and reloads;
            // other codes only show the message.
            if(event.code==702||event.code==701){
                Dialog lockedDialog=new Dialog(this,R.style.bindDialog);
                lockedDialog.setContentView(R.layout.dialog_locked_order);
                ((TextView)lockedDialog.findViewById(R.id.orderLockedText)).setText("该订单已被其他用户提交，请勿重复提交");
                lockedDialog.findViewById(R.id.orderLocked).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resubmitted=true;
                        parentPayMode=false;
                        lockedDialog.cancel();
                        onStart();
                    }
                });
                lockedDialog.show();
            }else {
                Toast.makeText(OrderProfileAct.this,""+event.message,Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Decides whether editing may start. payStatus 200 shows the paid notice; lockStatus 155 the
     * batch notice; 0 or 100 edit at once. Any other lockStatus shows a toast of both codes, such
     * as "error7&0". The edit button sets parentPayMode before calling this, so the flag is
     * already true when a dialog is shown here.
     */
    public void startEdit(){
        if(order.payStatus==200) {
            showPaidLock();
        }else if(order.lockStatus==155){
            showBatchPayLock();
        }else if(order.lockStatus==150){
            // Own lock: with no trade id, edit at once; with a trade id, the LockDialog (deadline
            // 10 ms ahead) asks first and, on unlock, switches to edit locally.
            if(order.lockerJid.equals(ClientSession.rootNode.currentUser.userBuilder.getJid())){
                if (TextUtils.isEmpty(order.tradeId)) {
                    parentPayMode=true;
                    refreshDetailList(order);
                }else {
                    countdownDialog=new LockDialog(this,R.style.bindDialog,
                            System.currentTimeMillis()+10,"该订单已有过历史交易记录，修改的同时会消除此记录，请先确定此次交易金额是否已被扣除。您确定继续修改此订单吗","继续修改");
                    countdownDialog.setListener(new LockDialog.UnlockListener(){

                        @Override
                        public void onUnlock() {
                            parentPayMode=true;
                            countdownDialog.cancel();
                            refreshDetailList(order);
                        }
                    });
                    countdownDialog.show();
                }
            }else{
                // Someone else's lock: confirming requests unlock 202, and unLockOrder switches to
                // edit only when that reply succeeds.
                countdownDialog=new LockDialog(this,R.style.bindDialog,
                        System.currentTimeMillis()+10,"该订单已被其他用户锁定，请确认您是否要继续修改此订单","继续修改订单");
                countdownDialog.setListener(new LockDialog.UnlockListener(){

                    @Override
                    public void onUnlock() {
                        ApplicationC.threadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                countdownDialog.cancel();
                                new OrderApi().unlockOrder(202,ClientSession.rootNode.currentUser.getStoredXsid(),studentId,studentOrderId,orderNo);
                            }
                        });
                    }
                });
                countdownDialog.show();
            }
        }else if(order.lockStatus==0||order.lockStatus==100) {
            parentPayMode=true;
            refreshDetailList(order);
        }else {
            Toast.makeText(this,"error"+order.lockStatus+"&"+order.payStatus,Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Its confirm reloads the page through onStart.
     */
    void showPaidLock(){
        Dialog lockedDialog=new Dialog(this,R.style.bindDialog);
        lockedDialog.setContentView(R.layout.dialog_locked_order);
        ((TextView)lockedDialog.findViewById(R.id.orderLockedText)).setText("该订单已被支付，请点击确认刷新页面");
        lockedDialog.findViewById(R.id.orderLocked).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lockedDialog.cancel();
                onStart();
            }
        });
        lockedDialog.show();
    }
    /**
     * Builds the pick JSON by string concatenation on the pool thread and posts it with orderNo,
     * not studentOrderId. Example: group 7 with a required item and a score 2 item "Bus" (weight
     * 5000, rank 2) gives
     * {"pickMap":{"7":[{"name":"Bus","unitPrice":5000,"selected":true,"quantity":2}]}}. A score 1
     * item sends its flagged state as selected.
     */
    void submitItems(){
        ApplicationC.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                String items="";
                items+="{\"pickMap\":{";
                for(int i=0;i<order.details.size();i++){
                    // Here hasChosen means the group has at least one non-required item, not that
                    // anything was picked.
                    Boolean hasChosen=false;
                    items+="\""+order.details.get(i).detailId+"\":[";
                    for(int j=0;j<order.details.get(i).items.size();j++){
                        // 必选项不提交
                        if(order.details.get(i).items.get(j).score!=0){
                            hasChosen=true;
                            if(order.details.get(i).items.get(j).score==1)
                                items+="{\"name\":\""+order.details.get(i).items.get(j).name+"\",\"unitPrice\":"+order.details.get(i).items.get(j).weight+",\"selected\":"+order.details.get(i).items.get(j).flagged+",\"quantity\":"+order.details.get(i).items.get(j).rank+"},";
                            else
                                items+="{\"name\":\""+order.details.get(i).items.get(j).name+"\",\"unitPrice\":"+order.details.get(i).items.get(j).weight+",\"selected\":true,\"quantity\":"+order.details.get(i).items.get(j).rank+"},";
                        }
                        // On the last item of a group, a group with chosen entries drops its last
                        // item's comma and is closed with "],". Otherwise its opening key and
                        // bracket are stripped back out. The closing only happens inside the loop,
                        // so a group with an empty items list keeps an opening "[" that is never
                        // closed.
                        if(j==(order.details.get(i).items.size()-1)){
                            if(hasChosen)
                                items=items.substring(0,items.length()-1)+"],";
                            else
                                items=items.replace("\""+order.details.get(i).detailId+"\":[","");
                        }
                    }
                }
                // Drops the trailing comma left by the last closed group, e.g.
                // {"pickMap":{"7":[...], becomes {"pickMap":{"7":[...].
                if (items.endsWith(",")) {
                    items = items.substring(0, items.length()-1);
                }
                // Closes both objects; when every group was stripped, the result is
                // {"pickMap":{}}.
                items+="}}";
                Log.e("items",""+items);
                new OrderApi().postEditedOrder(ClientSession.rootNode.currentUser.getStoredXsid(),studentId,orderNo,items);
            }
        });
    }
    /**
     * Recomputes the shown total from the current picks: required items at full price, checked
     * score 1 items, and score 2 at weight times rank, all divided by 1000. For example, 20000
     * plus a checked 5000 plus 3000×2 gives 31, shown as "¥31.0". A paid order instead shows that
     * the parent takes no part and hides the pay button.
     */
    void refreshTotal(){
        if(order.payStatus!=200){
            double total=0;
            for(int i=0;i<order.details.size();i++){
                for(int j=0;j<order.details.get(i).items.size();j++){
                    if(order.details.get(i).items.get(j).score==0){
                        total+=order.details.get(i).items.get(j).weight/1000.00;
                    }else if(order.details.get(i).items.get(j).score==1){
                        if(order.details.get(i).items.get(j).flagged){
                            total+=order.details.get(i).items.get(j).weight/1000.00;
                        }
                    }else if(order.details.get(i).items.get(j).score==2){
                        total+=order.details.get(i).items.get(j).weight*order.details.get(i).items.get(j).rank/1000.00;
                    }
                }
            }
            amountText.setText("¥"+formatAmount(total));
        }else {
            amountText.setText("不参与此次缴费");
            payButton.setVisibility(View.GONE);
        }

    }
    /**
     * Rounds to two decimals with Math.round(amount*100)/100, then prints the double, so trailing
     * zeros drop: 12.5 gives "12.5" and 3.456 gives "3.46". Zero and negative amounts give "0".
     */
    String formatAmount(Double amount){
        return amount>0?""+((double)Math.round(amount*100))/100:"0";
    }
    /**
     * Hook that showMessageDialog runs when its button is pressed.
     */
    public interface ConfirmCallback {
        void onConfirm();
    }
}
