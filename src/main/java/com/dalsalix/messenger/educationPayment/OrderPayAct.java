/*
 * Runs the payment page for one order, whose number, detail, amount and student ids come from the
 * launching intent. onCreate fetches fee rates on the thread pool, and getFeeInfo stores them in
 * feeInfo. Paying is refused until feeInfo.code is 0. A confirm tap goes through an optional
 * clearTradeId round trip, then tryPayOrder, then either the fee dialog or submitPayRequest; the
 * PayResultEvent answer reaches startPay, which opens a web view or a payment SDK. payMethod (1–5)
 * and feeInfo are shared by every step, and the chosen method is saved in preferences under the
 * order number so a later visit preselects it.
 */
package com.dalsalix.messenger.educationPayment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.PackageUtils;
import com.dalsalix.messenger.web.WebViewActivity;

import java.text.DecimalFormat;

import unnamed.ClientSession;
import unnamed.FeeRates;
import unnamed.MessageDialog2;
import unnamed.OrderApi;
import unnamed.PayHelper;
import unnamed.PaymentEvents;
import unnamed.PreferenceUtils;
import unnamed.Subscribe;

public class OrderPayAct extends BaseAct {

    LinearLayout changePayMethodLayout;
    TextView orderNoView;
    TextView tradeDetailView;
    TextView tradeAmountView;
    TextView aliK12CostView;
    TextView aliCostView;
    TextView wxCostView;
    TextView unionCostView;
    TextView jhCostView;
    TextView totalAmountView;
    TextView feeAmountView;
    TextView titleView;


    String tradeDetail;
    String tradeAmount;
    String studentId;
    String studentOrderId;
    String orderNo;
    int payGateType;
    Button finalPayButton;

    Dialog feeDialog;
    Dialog lockedOrderDialog;

    Button backButton;

    /**
     * Method saved for this order by an earlier startPay, or -1 when none was saved;
     * payOrderConfirm compares it with payMethod to decide whether the server trade must be
     * cleared first.
     */
    int initialPayGate;

    /**
     * Selected method, numbered 1 to 5 as listed above startPay; the click listeners set it to
     * index + 1 of the tapped checkbox.
     */
    int payMethod;
    /**
     * Starts empty and is replaced by the instance carried in a FeeRateEvent; code 0 marks usable
     * rates, and every pay or fee step checks it.
     */
    FeeRates feeInfo = new FeeRates();

    /**
     * The three arrays are parallel: index i belongs to payMethod i + 1, so their order must match
     * the 1–5 numbering used in startPay, submitPayRequest and the fee switches.
     */
    int[] checkBoxIds = {R.id.opCbxAliK12, R.id.opCbxUnin, R.id.opCbxJh, R.id.opCbxAli, R.id.opCbxWx};
    int[] payTextIds = {R.id.opTvAliK12, R.id.opTvUnion, R.id.opTvJh, R.id.opTvAli, R.id.opTvWx};
    int[] payLayoutIds = {R.id.opLinearAliK12, R.id.opLinearUnion, R.id.opLinearJh, R.id.opLinearAli, R.id.opLinearWx};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pay_order);
        this.tradeDetail = getIntent().getStringExtra("tradeDetail");
        this.tradeAmount = getIntent().getStringExtra("tradeAmount");
        this.studentOrderId = getIntent().getStringExtra("studentOrderId");
        this.studentId = getIntent().getStringExtra("studentId");
        this.orderNo = getIntent().getStringExtra("orderNo");
        this.payGateType = getIntent().getIntExtra("payGateType", -1);
        // Both fields start from the stored value, so initialPayGate remembers what was chosen
        // before, even after payMethod is defaulted below.
        this.payMethod = this.initialPayGate = loadPayGateType(this.orderNo);
        bindViews();

        orderNoView.setText(orderNo);
        tradeAmountView.setText("¥" + tradeAmount);
        tradeDetailView.setText(tradeDetail);

        titleView.setText("在线支付");
        findViewById(R.id.titleMore).setVisibility(View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Forces the "no rates" state so payOrderConfirm, updateFeeText and showAllPayMethod do
        // nothing until getFeeInfo stores rates with code 0.
        feeInfo.code = -1;
        // With no stored method for this order, method 1 is preselected.
        if (-1 == this.payMethod) {
            this.payMethod = 1;
        }

        //设置默认支付方式
        initPayMethodViews(checkBoxIds, payTextIds, this.payMethod);

        //请求订单费率
        ApplicationC.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; the result is not read here, and it is getFeeInfo that
                // fills feeInfo.
                new OrderApi().fetchFeeRates("YOUR_APP_ID", ClientSession.rootNode.currentUser.getStoredXsid(), PackageUtils.getVersionName(OrderPayAct.this),
                        ClientSession.rootNode.currentUser.userBuilder.getJid(), orderNo, tradeAmount + "");
            }
        });
    }

    /*
    * 确认支付
    * */
    public void payOrderConfirm(View v) {
        //有费率信息才能支付
        if (feeInfo.code == 0) {
            //第一步，设置按钮不能点击
            handler.sendEmptyMessage(300);
            // The button is disabled first through message 300 and enabled again 500 ms later
            // through 301, which blocks rapid repeated taps from starting several payment
            // requests.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(301);
                }
            }, 500);
            //如果要支付的支付方式和初始的一致，直接签约。
            if (initialPayGate != payMethod) {
                // The method differs from the one saved for this order, so the earlier trade id is
                // cleared first with request code 2007; clearTradeIdSuccess continues with
                // tryPayOrder only when the event echoes 2007 and reports success.
                ApplicationC.threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        new OrderApi().clearTradeId(ClientSession.rootNode.currentUser.getStoredXsid(), 2007,
                                studentId, studentOrderId, orderNo);
                    }
                });
            } else {
                tryPayOrder();
            }
        }
    }

    /*
    * 获取订单支付参数结果
    * */
    @Subscribe
    public void payOrderByWeb(PaymentEvents.PayResultEvent event) {
        // Events with a null or empty html are dropped entirely, so an error carried with no text
        // shows nothing.
        if (event != null && !TextUtils.isEmpty(event.html)) {
            // Error code 500001 is treated as a locked order; isFinishing keeps the dialog from
            // opening on an activity that is going away.
            if (500001 == event.errorCode && !this.isFinishing()) {
                showLockedOrderDialog();
            }else if(event.errorCode==0){
                Log.e("payOrderByWeb","payOrderByWeb");
                // On success html is the payment payload, and startPay interprets it according to
                // the current payMethod.
                startPay(this.payMethod,event.html);
            }else {
                //显示错误信息
                final MessageDialog2.Builder builder = new MessageDialog2.Builder(this);
                // Any other error shows the text with the numeric code appended directly, with no
                // separator.
                builder.setMessage(event.html+event.errorCode);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                MessageDialog2 messageDialog = builder.build();
                messageDialog.show();
            }
        }
    }

    /**
     * Built afresh on each call; its single button finishes the activity, so the user cannot
     * continue paying this order from here.
     */
    void showLockedOrderDialog() {
        lockedOrderDialog = new Dialog(this, R.style.bindDialog);
        lockedOrderDialog.setContentView(R.layout.dialog_locked_order);
        TextView tv = lockedOrderDialog.findViewById(R.id.orderLockedText);
        tv.setText("此订单有另一位家长正在尝试进行支付。为避免重复缴费，导致资金损失，请您核对后再继续进行支付。");
        lockedOrderDialog.findViewById(R.id.orderLocked).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lockedOrderDialog.show();
    }


    /**
     * Each listener captures its own id and, on a click, repaints all checkboxes: for example,
     * tapping ids[2] sets payMethod to 3, highlights entry 2 and greys the others, then
     * updateFeeText refreshes the totals.
     */
    void initPayMethodViews(int[] ids, int[] tvIds, int checkedMethod) {
        for (int id : ids) {
            findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < ids.length; i++) {
                        if (ids[i] == id) {
                            // The index maps to the method number, which is why the arrays must
                            // stay in the 1–5 order.
                            payMethod = i + 1;
                            findViewById(ids[i]).setBackgroundResource(R.drawable.cbx_pay_checked);
                            ((TextView) findViewById(tvIds[i])).setTextColor(getResources().getColor(R.color.color_PositiveTitle_txt));
                        } else {
                            findViewById(ids[i]).setBackgroundResource(R.drawable.cbx_pay_normal);
                            ((TextView) findViewById(tvIds[i])).setTextColor(getResources().getColor(R.color.gray_light));
                        }
                    }
                    updateFeeText();
                }
            });
        }
        // Paints the starting selection without firing a click, so updateFeeText is not called
        // here; it runs later from showFeeInfo.
        for (int i = 0; i < ids.length; i++) {
            if (checkedMethod - 1 == i) {
                findViewById(ids[i]).setBackgroundResource(R.drawable.cbx_pay_checked);
                ((TextView) findViewById(tvIds[i])).setTextColor(getResources().getColor(R.color.color_PositiveTitle_txt));
            } else {
                findViewById(ids[i]).setBackgroundResource(R.drawable.cbx_pay_normal);
                ((TextView) findViewById(tvIds[i])).setTextColor(getResources().getColor(R.color.gray_light));
            }
        }
        // When a method was saved for this order, only that method's row is shown, together with
        // the "change method" link that leads to showAllPayMethod; otherwise every row is shown
        // and the link is hidden.
        if (loadPayGateType(orderNo) > 0) {
            for (int i = 0; i < ids.length; i++) {
                if (checkedMethod - 1 == i) {
                    findViewById(payLayoutIds[i]).setVisibility(View.VISIBLE);
                } else {
                    findViewById(payLayoutIds[i]).setVisibility(View.GONE);
                }
            }
            changePayMethodLayout.setVisibility(View.VISIBLE);
        } else {
            changePayMethodLayout.setVisibility(View.GONE);
            for (int id : payLayoutIds) {
                findViewById(id).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Keeps the previous feeInfo when the event or its rates are null, and then refreshes the
     * labels with whatever feeInfo holds.
     */
    @Subscribe
    public void getFeeInfo(PaymentEvents.FeeRateEvent event) {
        if (event != null && event.feeRates != null) {
            this.feeInfo = event.feeRates;
            showFeeInfo(feeInfo);
        }
        showFeeInfo(feeInfo);
    }

    /**
     * Does nothing until code is 0. It only hides rows whose method is disabled and never shows
     * them again; showAllPayMethod is the path that shows them.
     */
    void showFeeInfo(FeeRates feeInfo) {
        if (feeInfo.code == 0) {
            this.aliCostView.setText(feeInfo.aliRate == 0.0 ? "无手续费" : "需支付手续费");
            this.aliK12CostView.setText(feeInfo.aliK12Rate == 0.0 ? "无手续费" : "需支付手续费");
            this.wxCostView.setText(feeInfo.wxRate == 0.0 ? "无手续费" : "需支付手续费");
            // Only the union and jh labels print the rate, e.g. 0.006 becomes "手续费：0.60%", while
            // the other three just say whether a fee applies.
            this.unionCostView.setText(feeInfo.unionRate == 0.0 ? "无手续费" : "手续费：" + formatPercent(feeInfo.unionRate));
            this.jhCostView.setText(feeInfo.jhRate == 0.0 ? "无手续费" : "手续费：" + formatPercent(feeInfo.jhRate));
            if (!feeInfo.aliEnabled) {
                findViewById(R.id.opLinearAli).setVisibility(View.GONE);
            }
            if (!feeInfo.wxEnabled) {
                findViewById(R.id.opLinearWx).setVisibility(View.GONE);
            }
            if (!feeInfo.jhEnabled) {
                findViewById(R.id.opLinearJh).setVisibility(View.GONE);
            }
            if (!feeInfo.unionEnabled) {
                findViewById(R.id.opLinearUnion).setVisibility(View.GONE);
            }
            updateFeeText();
        }
    }

    /*
     * 显示手续费
     * orderAmount：订单金额
     * */
    void showFeeDialog(double orderAmount, int method) {
        feeDialog = new Dialog(this, R.style.bindDialog);
        feeDialog.setContentView(R.layout.dialog_fee_order);
        String text = "";
        double total = orderAmount;
        double fee = 0;
        // orderAmount is only the fallback total, because every case 1–5 overwrites total with the
        // server total. A method outside 1–5 leaves the text empty and the fee at 0. Example:
        // tradeAmount "100" with unionTotal 100.6 gives a fee of 0.6 for method 2.
        switch (method) {
            case 1:
                total = feeInfo.aliK12Total;
                fee = feeInfo.aliK12Total - Double.parseDouble(tradeAmount);
                text = "使用支付宝缴费时，家长需按支付宝官方费率（" + formatPercent(feeInfo.aliRate) + "）向其支付手续费。您需要承担额外费用。";
                break;
            case 2:
                total = feeInfo.unionTotal;
                fee = feeInfo.unionTotal - Double.parseDouble(tradeAmount);
                text = "由于银联需要收取" + formatPercent(feeInfo.unionRate) + "的手续费,您在使用银联付款时候需要承担额外费用。";
                break;
            case 3:
                total = feeInfo.jhTotal;
                fee = feeInfo.jhTotal - Double.parseDouble(tradeAmount);
                text = "由于建行需要收取" + formatPercent(feeInfo.jhRate) + "的手续费,您在使用建行付款时候需要承担额外费用。";
                break;
            case 4:
                total = feeInfo.aliTotal;
                fee = feeInfo.aliTotal - Double.parseDouble(tradeAmount);
                text = "使用支付宝缴费时，家长需按支付宝官方费率（" + formatPercent(feeInfo.aliRate) + "）向其支付手续费。您需要承担额外费用。";
                break;
            case 5:
                total = feeInfo.wxTotal;
                fee = feeInfo.wxTotal - Double.parseDouble(tradeAmount);
                text = "使用微信缴费时，家长需按微信官方费率（" + formatPercent(feeInfo.wxRate) + "）向其支付手续费。您需要承担额外费用。";
                break;
        }
        final TextView tv = feeDialog.findViewById(R.id.feeDialogContent);
        tv.setText("" + text);
        TextView amount = feeDialog.findViewById(R.id.feeDialogOrderAmount);
        amount.setText("订单金额：¥" + tradeAmount);
        TextView feeT = feeDialog.findViewById(R.id.feeDialogFeeCost);
        feeT.setText("手续费：¥" + formatMoney(fee));
        TextView totalT = feeDialog.findViewById(R.id.feeDialogTotalAmount);
        // The total is concatenated as a raw double, so it is not rounded the way the fee line is
        // by formatMoney.
        totalT.setText("总金额：¥" + total);
        Button intridu = feeDialog.findViewById(R.id.feeIntroduce);
        intridu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(OrderPayAct.this, WebViewActivity.class)
                        .putExtra("link_url", "https://fees.example/service/charge.html?titlebarVisible=1")
                        .putExtra("title", "手续费说明"));

            }
        });
        //去支付
        feeDialog.findViewById(R.id.feeDialogPay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continuing dismisses the dialog before sending the pay request, while the change
                // button only cancels it and sends nothing.
                feeDialog.dismiss();
                submitPayRequest();
            }
        });
        //取消退出支付
        feeDialog.findViewById(R.id.feeDialogChange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feeDialog.cancel();
            }
        });
        (feeDialog.getWindow().getAttributes()).width = -1;
        feeDialog.show();
    }

    /*
     * @param payMethod 1 K12支付宝
     *                  2 银联
     *                  3 建行
     *                  4 支付宝
     *                  5 微信
     *
     * */
    void startPay(int payMethod, final String payUrl) {
        Log.e("finalPay:", "finalPay");
        // Saves the method under the order number before launching, so loadPayGateType returns it
        // on the next visit and payOrderConfirm can detect a switch of method.
        PreferenceUtils.getInstance().putInt(this.orderNo, payMethod);
        Intent intent;
        switch (payMethod) {
            case 1:
                intent = new Intent(this, WebViewActivity.class)
                        .putExtra("title", "支付宝支付")
                        .putExtra("link_url", payUrl);
                startActivity(intent);
                break;
            case 5:
                if(PayHelper.isWechatAvailable(this, "YOUR_WECHAT_APP_ID")) {
                    PayHelper.payWithWechatJson(this, payUrl);
                }else{
                    Toast.makeText(OrderPayAct.this,"您还未安装微信",Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                // The SDK call runs on a new thread, and its result string is sent back through
                // handler messages 4001–4003 so that the toasts and finish run on the main thread;
                // any other result string sends nothing.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = PayHelper.payWithAlipay(OrderPayAct.this, payUrl);
                        Log.e("test", "支付宝支付结果  " + result);
                        if (result.equals("pay_success")) {
                            handler.sendEmptyMessage(4001);
                        } else if (result.equals("PAY_FAIL")) {
                            handler.sendEmptyMessage(4002);
                        } else if (result.equals("pay_cancel")) {
                            handler.sendEmptyMessage(4003);
                        }
                    }
                }).start();
                break;
            case 2:
            case 3:
                // The payload is embedded as a single-quoted JavaScript string passed to
                // document.write. Single quotes become double quotes so the string cannot end
                // early, and "</script>" is escaped so the script block is not closed inside it.
                // For example, action='x' becomes action="x".
                String h5 = "<!DOCTYPE html><html><body><script>" +
                        "document.write('" + payUrl.replaceAll("\'", "\"").replace("</script>", "<\\/script>") + "')" +
                        "</script></body></html>";
                // onActivityResult only checks for result code 4006; it ignores request code 4005
                // and any other result.
                startActivityForResult(new Intent(this, WebViewActivity.class)
                        .putExtra("isHtmlContent", true)
                        .putExtra("htmlContent", h5)
                        .putExtra("title", "在线支付"), 4005);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (4006 == resultCode) {
            Toast.makeText(this, "支付成功！", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Sends the request on the thread pool; the answer arrives as a PayResultEvent handled by
     * payOrderByWeb.
     */
    void submitPayRequest() {
        Toast.makeText(this, "正在进入支付页", Toast.LENGTH_SHORT).show();
        ApplicationC.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                OrderApi orderApi = new OrderApi();
                String payType = "";
                String payChannel = "";
                String payGateType = "";
                // The local payGateType shadows the intent field of the same name. Methods 2 and 3
                // send the same channel and gate and differ only in the "gateway" payType, and a
                // method outside 1–5 sends empty strings.
                switch (payMethod) {
                    case 1:
                        payChannel = "7";
                        payGateType = "300";
                        break;
                    case 2:
                        payChannel = "30";
                        payGateType = "100";
                        payType = "gateway";
                        break;
                    case 3:
                        payChannel = "30";
                        payGateType = "100";
                        break;
                    case 4:
                        payChannel = "2";
                        payGateType = "300";
                        break;
                    case 5:
                        payChannel = "22";
                        payGateType = "200";//微信
                        break;
                }
                orderApi.payOrder(ClientSession.rootNode.currentUser.getStoredXsid(),
                        studentId, studentOrderId, orderNo, payChannel, payGateType, payType);
            }
        });
    }

    /**
     * Continues the flow started in payOrderConfirm once the old trade id has been cleared.
     */
    @Subscribe
    public void clearTradeIdSuccess(PaymentEvents.ClearTradeIdEvent event) {
        Log.e("clearTradeIdSuccess", "clearTradeIdSuccess");
        if (event != null && event.success && event.requestCode == 2007) {
            tryPayOrder();
        }
    }


    /*
     * 直接签约，或者，显示手续费框
     * */
    void tryPayOrder() {
        // A fee dialog is needed when the server total for the chosen method exceeds the order
        // amount: for example, aliTotal 100.6 against "100" shows the dialog for method 4, while
        // equal totals go straight to submitPayRequest.
        boolean showFeeDialog = false;
        switch (this.payMethod) {
            case 1:
                showFeeDialog = feeInfo.aliK12Total - Double.parseDouble(tradeAmount) > 0;
                break;
            case 2:
                showFeeDialog = feeInfo.unionTotal - Double.parseDouble(tradeAmount) > 0;
                break;
            case 3:
                showFeeDialog = feeInfo.jhTotal - Double.parseDouble(tradeAmount) > 0;
                break;
            case 4:
                showFeeDialog = feeInfo.aliTotal - Double.parseDouble(tradeAmount) > 0;
                break;
            case 5:
                showFeeDialog = feeInfo.wxTotal - Double.parseDouble(tradeAmount) > 0;
                break;
        }
        // With an amount that parses to 0, neither the dialog nor the request is started.
        if (showFeeDialog) {
            try {
                double feeT = Double.parseDouble(tradeAmount);
                if (0 != feeT) {
                    showFeeDialog(feeT, this.payMethod);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            submitPayRequest();
        }
    }

    void bindViews() {
        changePayMethodLayout = (LinearLayout) findViewById(R.id.opChangePayMethod);
        orderNoView = (TextView) findViewById(R.id.orderPNo);
        tradeDetailView = (TextView) findViewById(R.id.orderPDetail);
        tradeAmountView = (TextView) findViewById(R.id.orderPAmount);
        aliCostView = (TextView) findViewById(R.id.opTvAliCost);
        aliK12CostView = (TextView) findViewById(R.id.opTvAliK12Cost);
        wxCostView = (TextView) findViewById(R.id.opTvWxCost);
        unionCostView = (TextView) findViewById(R.id.opTvUninCost);
        jhCostView = (TextView) findViewById(R.id.opTvJhCost);
        titleView = findViewById(R.id.titleTv);
        backButton = findViewById(R.id.titleBackBtn);
        totalAmountView = (TextView) findViewById(R.id.opTotalAmount);
        feeAmountView = (TextView) findViewById(R.id.opFeeAmount);
        finalPayButton = (Button) findViewById(R.id.opFinalPay);

    }

    /**
     * Like the other fee steps, it needs rates with code 0. The total prints as a raw double, the
     * fee is rounded by formatMoney, and a total not above the amount shows a fixed fee of 0.0.
     */
    void updateFeeText() {
        if (feeInfo.code == 0) {
            double totalAmount = 0;
            switch (payMethod) {
                case 1:
                    totalAmount = feeInfo.aliK12Total;
                    break;
                case 2:
                    totalAmount = feeInfo.unionTotal;
                    break;
                case 3:
                    totalAmount = feeInfo.jhTotal;
                    break;
                case 4:
                    totalAmount = feeInfo.aliTotal;
                    break;
                case 5:
                    totalAmount = feeInfo.wxTotal;
                    break;
            }
            this.totalAmountView.setText("¥" + totalAmount);
            if (totalAmount - Double.parseDouble(tradeAmount) > 0) {
                this.feeAmountView.setText("含手续费：" + formatMoney(totalAmount - Double.parseDouble(tradeAmount)) + "元");
            } else {
                this.feeAmountView.setText("含手续费：0.0元");
            }

        }
    }

    /**
     * Reached from the "change method" link; it shows each row its enabled flag allows, including
     * the row for method 1, which showFeeInfo never hides.
     */
    public void showAllPayMethod(View v) {
        if (feeInfo.code == 0) {
            findViewById(R.id.opLinearAli).setVisibility(feeInfo.aliEnabled ? View.VISIBLE : View.GONE);
            findViewById(R.id.opLinearWx).setVisibility(feeInfo.wxEnabled ? View.VISIBLE : View.GONE);
            findViewById(R.id.opLinearJh).setVisibility(feeInfo.jhEnabled ? View.VISIBLE : View.GONE);
            findViewById(R.id.opLinearUnion).setVisibility(feeInfo.unionEnabled ? View.VISIBLE : View.GONE);
            findViewById(R.id.opLinearAliK12).setVisibility(feeInfo.aliK12Enabled ? View.VISIBLE : View.GONE);
            // INVISIBLE rather than GONE keeps the link's space in the layout.
            changePayMethodLayout.setVisibility(View.INVISIBLE);
        }
    }

    String formatPercent(double rate) {
        // DecimalFormat multiplies by 100 for the percent pattern, so 0.006 gives "0.60%"; zero
        // gets the same text without building a formatter.
        return rate != 0 ? new DecimalFormat("0.00%").format(rate) : "0.00%";
    }

    String formatMoney(Double money) {
        // Rounds to two decimals: 12.345 becomes Math.round(1234.5) = 1235, then 12.35. The double
        // is printed as is, so 0.5 shows as "0.5".
        return "" + (Math.round(money * 100) / 100.00);
    }

    int loadPayGateType(String orderNo) {
        // The order number is the preference key, and -1 means nothing was saved for this order.
        return PreferenceUtils.getInstance().getInt(orderNo, -1);
    }

    //处理跳转到第三方返回的文本
    @Subscribe
    public void getPayResult(PaymentEvents.TextEvent textEvent) {
        // Maps the same three result strings as the SDK thread in startPay onto the same handler
        // messages, so both return paths end the same way.
        String text = textEvent.text;
        if (text.equals("pay_success")) {
            handler.sendEmptyMessage(4001);
        } else if (text.equals("PAY_FAIL")) {
            handler.sendEmptyMessage(4002);
        } else if (text.equals("pay_cancel")) {
            handler.sendEmptyMessage(4003);
        }
    }

    /**
     * Created during field initialisation on the main thread, so it runs there and background
     * threads can use it to touch views and show toasts.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Messages 300 and 301 bracket the 500 ms lock set up in payOrderConfirm.
                case 300:
                    finalPayButton.setEnabled(false);
                    finalPayButton.setClickable(false);
                    break;
                case 301:
                    finalPayButton.setEnabled(true);
                    finalPayButton.setClickable(true);
                    break;
                // Success and cancel both close the page.
                case 4001:
                    Toast.makeText(OrderPayAct.this, "支付成功！", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                // Failure keeps the page open so the user can try again.
                case 4002:
                    Toast.makeText(OrderPayAct.this, "支付失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                    break;
                case 4003:
                    Toast.makeText(OrderPayAct.this, "支付已取消！", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    };
}
